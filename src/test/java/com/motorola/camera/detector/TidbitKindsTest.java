/*
 * Drives ZxingDetector directly, without any activity. Each code is painted onto a 640x480 NV21
 * frame, copied into a DetectorFrameHolder buffer and processed twice. The single tidbit reported
 * is then checked for its title, its ordered action resources, and the intents, labels, bundles or
 * clip text those actions carry. installApps runs before each test and registers stub activities
 * for every intent the actions may target. The second test checks that MitavikDetector neither
 * accepts nor buffers a frame.
 */
package com.motorola.camera.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Codes seen by the Zxing detector as the scanning thread hands it preview frames: each kind of code the parser
 * tells apart becomes its tidbit, with the actions the apps on the phone can take.
 */
@RunWith(RobolectricTestRunner.class)
public class TidbitKindsTest {
    /**
     * This frame size is shared by nv21, the holder's buffer size and frameInfo, which must all
     * agree.
     */
    private static final int W = 640;
    private static final int H = 480;

    @Before
    public void installApps() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The phone claims telephony and mounted external storage; the vCard share below expects a
        // content URI under external_cache.
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each stub app is one activity with one filter, built by filter(action, scheme, type),
        // where a null scheme or type is left out.
        install(pm, "browser", filter(Intent.ACTION_VIEW, "http", null));
        install(pm, "maps", filter(Intent.ACTION_VIEW, "geo", null));
        install(pm, "dialer", filter(Intent.ACTION_DIAL, "tel", null));
        install(pm, "messaging", filter(Intent.ACTION_SENDTO, "smsto", null));
        install(pm, "mail", filter(Intent.ACTION_SENDTO, "mailto", null));
        install(pm, "contacts", filter(Intent.ACTION_INSERT, null, "vnd.android.cursor.dir/contact"));
        install(pm, "calendar", filter(Intent.ACTION_INSERT, null, "vnd.android.cursor.dir/event"));
        install(pm, "search", filter(Intent.ACTION_WEB_SEARCH, null, null));
        install(pm, "share", filter(Intent.ACTION_SEND, null, "text/*"));
    }

    @Test
    public void eachCodeKindGivesItsTidbitAndActions() throws Exception {
        // scan builds a fresh detector for every code, so no state carries over between the cases.
        Tidbit t = scan(QrFrames.qr("Just some words", H));
        assertEquals("Text: Just some words", title(t));
        assertEquals("[COPY]", resources(t));
        assertEquals("Just some words", copied(t));

        t = scan(QrFrames.qr("BEGIN:VCARD\nVERSION:3.0\nFN:Jane Doe\nORG:Acme\nTEL;TYPE=CELL:+16502530000\n"
                + "TEL;TYPE=WORK:+16502530001\nEMAIL;TYPE=WORK:jane@acme.com\nEMAIL:jd@example.com\n"
                + "URL:www.acme.com\nADR:;;1 Main St;Springfield;;;\nEND:VCARD", H));
        assertEquals("Contact: Jane Doe", title(t));
        // The list keeps the order in which the tidbit holds its actions, so reordering them in
        // the parser breaks this assertion.
        assertEquals("[CONTACT, DIAL, EMAIL, SMS, WEB, SHARE, COPY, LOCATION]", resources(t));
        Intent insert = intent(t, TidbitAction.Resource.CONTACT, 0);
        assertEquals("Jane Doe", insert.getStringExtra("name"));
        assertEquals("Acme", insert.getStringExtra("company"));
        assertEquals("+16502530000", insert.getStringExtra("phone"));
        // Choice 1 is the second TEL line, typed WORK, which gives its label the prefix "Work: ".
        assertEquals("tel:+16502530001", uri(t, TidbitAction.Resource.DIAL, 1));
        assertEquals("Work: +16502530001", label(t, TidbitAction.Resource.DIAL, 1));
        // Choice 1 is the second EMAIL line.
        assertEquals("mailto:jd@example.com", uri(t, TidbitAction.Resource.EMAIL, 1));
        assertEquals("smsto:+16502530000", uri(t, TidbitAction.Resource.SMS, 0));
        assertEquals("http://www.acme.com", intent(t, TidbitAction.Resource.WEB, 0).getDataString());
        // Of ADR ";;1 Main St;Springfield;;;" only the non-empty parts survive, joined by a
        // newline and percent-encoded: a space becomes %20 and the newline %0A.
        assertEquals("geo:0,0?q=1%20Main%20St%0ASpringfield",
                intent(t, TidbitAction.Resource.LOCATION, 0).getDataString());
        Intent share = intent(t, TidbitAction.Resource.SHARE, 0);
        assertEquals("text/x-vcard", share.getType());
        // String.valueOf turns the Uri extra into text so it can be compared with a string.
        assertEquals("content://com.motorola.camera.fileprovider/external_cache/vcard.vcf",
                String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        t = scan(QrFrames.qr("TEL:+16502530000", H));
        assertEquals("Contact: +16502530000", title(t));
        assertEquals("[CONTACT, DIAL, SMS, COPY]", resources(t));
        assertEquals("tel:+16502530000", uri(t, TidbitAction.Resource.DIAL, 0));

        t = scan(QrFrames.qr("MATMSG:TO:jane@acme.com;SUB:Hi;BODY:See you;;", H));
        assertEquals("Message: Hi", title(t));
        assertEquals("[EMAIL, COPY]", resources(t));
        assertEquals("mailto:jane@acme.com", uri(t, TidbitAction.Resource.EMAIL, 0));
        Intent mail = intent(t, TidbitAction.Resource.EMAIL, 0);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));

        t = scan(QrFrames.qr("SMSTO:+16502530000:Running late", H));
        assertEquals("Message: Running late", title(t));
        assertEquals("[SMS, COPY]", resources(t));
        assertEquals("smsto:+16502530000", uri(t, TidbitAction.Resource.SMS, 0));
        assertEquals("Running late", intent(t, TidbitAction.Resource.SMS, 0).getStringExtra("sms_body"));

        t = scan(QrFrames.qr("geo:48.8584,2.2945", H));
        assertEquals("[LOCATION, COPY]", resources(t));
        assertEquals("geo:48.8584,2.2945", uri(t, TidbitAction.Resource.LOCATION, 0));
        // The coordinates are wrapped in left-to-right marks (U+200E).
        assertEquals("Location: \u200E48.8584, 2.2945\u200E", title(t));

        t = scan(QrFrames.qr("BEGIN:VEVENT\nSUMMARY:Team lunch\nDTSTART:20250301T120000Z\n"
                + "DTEND:20250301T130000Z\nLOCATION:Cafe Roma\nEND:VEVENT", H));
        assertEquals("Event: Team lunch", title(t));
        assertEquals("[EVENT, LOCATION, COPY, SHARE]", resources(t));
        Intent event = intent(t, TidbitAction.Resource.EVENT, 0);
        assertEquals("Team lunch", event.getStringExtra("title"));
        // The UTC start is given in epoch milliseconds; the end is exactly one hour, 3,600,000 ms,
        // later.
        assertEquals(1740830400000L, event.getLongExtra("beginTime", 0));
        assertEquals(1740834000000L, event.getLongExtra("endTime", 0));
        assertEquals("geo:0,0?q=Cafe%20Roma", intent(t, TidbitAction.Resource.LOCATION, 0).getDataString());

        t = scan(QrFrames.qr("WIFI:S:HomeNet;T:WPA;P:secret123;;", H));
        assertEquals("Wi-Fi: HomeNet", title(t));
        assertEquals("[WIFI, COPY]", resources(t));
        Bundle wifi = (Bundle) action(t, TidbitAction.Resource.WIFI).getData();
        assertEquals("HomeNet", wifi.getString("ssid"));
        assertEquals("secret123", wifi.getString("password"));
        assertEquals("WPA", wifi.getString("enctype"));
        // The code has no H field, so the copied text reports "Hidden: No".
        assertEquals("Network: HomeNet\nHidden: No\nSecurity: WPA\nPassword: secret123", copied(t));
        t = scan(QrFrames.qr("WIFI:S:Cafe;;", H));
        // A code with no T field yields the enctype "nopass".
        assertEquals("nopass", ((Bundle) action(t, TidbitAction.Resource.WIFI).getData()).getString("enctype"));

        // nv21 accepts any BitMatrix, so this 400x120 EAN-13 barcode is centred on the frame just
        // as a QR code would be.
        t = scan(new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 400, 120));
        assertEquals("Product: 5901234123457", title(t));
        assertEquals("[SEARCH, COPY]", resources(t));
        assertEquals("5901234123457", intent(t, TidbitAction.Resource.SEARCH, 0).getStringExtra("query"));

        // What the actions open and copy is what the code holds: escaped characters, each number's own type, no absent date.
        t = scan(QrFrames.qr("http://example.com/a%2Fb?q=x%26y", H));
        // The escaped characters reach the intent still escaped, not decoded.
        assertEquals("http://example.com/a%2Fb?q=x%26y", intent(t, TidbitAction.Resource.WEB, 0).getDataString());

        t = scan(QrFrames.qr("BEGIN:VCARD\nVERSION:3.0\nFN:Jane Doe\nTEL:+16502530000\n"
                + "TEL;TYPE=CELL:+16502530001\nEND:VCARD", H));
        // A TEL line without a type gets no label prefix, while TYPE=CELL becomes "Mobile: ".
        assertEquals("+16502530000", label(t, TidbitAction.Resource.DIAL, 0));
        assertEquals("Mobile: +16502530001", label(t, TidbitAction.Resource.DIAL, 1));

        t = scan(QrFrames.qr("BEGIN:VEVENT\nSUMMARY:Team lunch\nDTSTART:20250301T120000Z\nEND:VEVENT", H));
        // The event has no DTEND. The copied text, given as the failure message, must not contain
        // "null".
        assertFalse(copied(t), copied(t).contains("null"));
    }

    /** The OCR engine's licence is refused (no licence file, and the engine stand-in verifies none): no scanning. */
    @Test
    public void businessCardDetectorStaysBehindTheLicence() {
        MitavikDetector detector = new MitavikDetector(null, 2);
        detector.initialize();
        DetectorFrameHolder holder = new DetectorFrameHolder();
        // As in scan, the holder gets one NV21 frame's size plus 32 bytes: 460832.
        holder.setDetectors(Collections.<Detector>singletonList(detector), W * H * 3 / 2 + 32);
        SystemClock.sleep(1000);
        // processFrame returns false, meaning the frame was not taken, and no buffer is made
        // available.
        assertFalse(detector.processFrame(holder, 0, frameInfo(), null));
        assertEquals(0, holder.getAvailableBuffer());
    }

    /** Shows the detector the frame twice, as the scanning thread does: the second sighting gives the tidbit. */
    private static Tidbit scan(BitMatrix code) throws Exception {
        ZxingDetector detector = new ZxingDetector(null, 1, new Bundle());
        detector.initialize();
        DetectorFrameHolder holder = new DetectorFrameHolder();
        // The holder's buffers are sized to one 640x480 NV21 frame plus 32 bytes.
        holder.setDetectors(Collections.<Detector>singletonList(detector), W * H * 3 / 2 + 32);
        byte[] frame = QrFrames.nv21(code, W, H);
        // Buffer 0 is checked out, filled with the frame and checked back in before the detector
        // reads it.
        System.arraycopy(frame, 0, holder.checkout(0).array(), 0, frame.length);
        holder.checkIn(0);
        // The list is synchronized because the callback may run on the detector's thread, not the
        // test's.
        final List<Tidbit> found = Collections.synchronizedList(new ArrayList<Tidbit>());
        Detector.OnDetectionCompleteCallback callback = new Detector.OnDetectionCompleteCallback() {
            @Override
            public void onDetectionComplete(int position, Tidbit tidbit) {
                // Null results are dropped, so only real sightings count.
                if (tidbit != null) found.add(tidbit);
            }
        };
        // The first pass may report nothing; it is the second sighting of the same frame that
        // gives the tidbit.
        for (int i = 0; i < 2; i++) {
            SystemClock.sleep(1000);
            // processFrame must accept the frame. The following get then waits up to 10 s for the
            // detector's job, so its callback has run before the next pass or the count.
            assertTrue(detector.processFrame(holder, 0, frameInfo(), callback));
            ((Future<?>) ReflectionHelpers.getField(detector, "mCurrentJob")).get(10, TimeUnit.SECONDS);
        }
        detector.cleanup();
        // Exactly one tidbit must arrive across both passes.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static ScanningEngine.FrameInfo frameInfo() {
        // The size and format match what nv21 produced for W by H.
        return new ScanningEngine.FrameInfo(new PreviewSize(W, H), ImageFormat.NV21, 12,
                ScanningEngine.FrameInfo.LENS_FACING_REAR, 90, 0);
    }

    private static String title(Tidbit t) {
        return t.mData.getAllActionsInfo().get(0);
    }

    private static String resources(Tidbit t) {
        List<TidbitAction.Resource> list = new ArrayList<>();
        // The output prints as a list in action order, for example "[SEARCH, COPY]".
        for (TidbitAction action : t.getAllActions()) list.add(action.mResource);
        return list.toString();
    }

    private static TidbitAction action(Tidbit t, TidbitAction.Resource resource) {
        for (TidbitAction action : t.getAllActions()) if (action.mResource == resource) return action;
        // The error lists the resources that are present, so a missing action is easy to diagnose.
        throw new AssertionError("no " + resource + " action in " + resources(t));
    }

    /** The intent of the action, or of its i-th choice when it offers several. */
    private static Intent intent(Tidbit t, TidbitAction.Resource resource, int i) {
        Object data = action(t, resource).getData();
        // An action holds either a single Intent or a MultiIntent of labelled choices. For a
        // choice, the i-th pair's second value is the intent.
        if (data instanceof Intent) return (Intent) data;
        return ((MultiIntentAction.MultiIntent) data).getIntents().get(i).second;
    }

    /** The decoded uri of the action's (i-th) intent. */
    private static String uri(Tidbit t, TidbitAction.Resource resource, int i) {
        android.net.Uri uri = intent(t, resource, i).getData();
        // getSchemeSpecificPart returns the decoded text, so an encoded "+" still compares as "+".
        return uri.getScheme() + ":" + uri.getSchemeSpecificPart();
    }

    private static String label(Tidbit t, TidbitAction.Resource resource, int i) {
        Pair<String, Intent> choice =
                ((MultiIntentAction.MultiIntent) action(t, resource).getData()).getIntents().get(i);
        // The pair's first value is the label shown for the choice.
        return choice.first;
    }

    private static String copied(Tidbit t) {
        // This is the text of the first item of the COPY action's clip.
        return ((ClipData) action(t, TidbitAction.Resource.COPY).getData()).getItemAt(0).getText().toString();
    }

    private static IntentFilter filter(String action, String scheme, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        return filter;
    }

    private static void install(ShadowPackageManager pm, String app, IntentFilter filter) {
        // Each app gets its own package and a Main activity, for example com.example.maps/.Main.
        ComponentName component = new ComponentName("com.example." + app, "com.example." + app + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }
}
