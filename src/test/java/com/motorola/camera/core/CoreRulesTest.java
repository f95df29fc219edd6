/*
 * Tests the rules beneath capture and saving without a camera. One test checks JPEG orientation
 * for the back and front sensors. One checks CameraKpi timing and listener filtering against the
 * paused Robolectric clock. Two build JPEGs in memory, checking XMP written and rewritten by
 * XmpUtil, and MakerNotes lookups with their defaults. plainJpeg makes a blank 64 by 48 image, and
 * withMakerNote inserts an EXIF segment carrying maker note text.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.adobe.xmp.XMPMeta;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.CameraKpi.KPI;
import com.motorola.camera.Util;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser.Tags;
import com.motorola.camera.provider.bestshotprovider.BestShotProvider;
import com.motorola.camera.saving.xmp.OemXmpBuilder;
import com.motorola.camera.saving.xmp.XmpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The rules under capture and saving: JPEG orientation, KPI timing, XMP and maker notes of a JPEG. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * This is the namespace of the XMP properties SpecialTypeID, BurstID and BurstPrimary read
     * below.
     */
    private static final String NS = "http://ns.google.com/photos/1.0/camera/";

    @Test
    public void jpegOrientationCountsDeviceRotationAgainstTheMirroredFrontSensor() {
        CameraApp app = CameraApp.getInstance();
        int back = app.getBackCameraId();
        int front = app.getFrontCameraId();
        int backSensor = app.getCameraInfo(back).orientation;   // 90 on the host phone
        int frontSensor = app.getCameraInfo(front).orientation; // 270
        // For the back camera, the asserted values fit sensor plus device rotation (90 + 270 =
        // 360, giving 0). For the front camera they fit sensor minus rotation (270 - 90 = 180). A
        // sign change in the front case would therefore show at 90 and at 270.
        assertEquals(90, Util.correctOrientationRelativeToSensor(0, back, backSensor));
        assertEquals(180, Util.correctOrientationRelativeToSensor(90, back, backSensor));
        assertEquals(0, Util.correctOrientationRelativeToSensor(270, back, backSensor));
        assertEquals(270, Util.correctOrientationRelativeToSensor(0, front, frontSensor));
        assertEquals(180, Util.correctOrientationRelativeToSensor(90, front, frontSensor));
        assertEquals(0, Util.correctOrientationRelativeToSensor(270, front, frontSensor));
    }

    @Test
    public void kpiRecordsReportElapsedTimeToTheirListenersOnly() {
        CameraKpi kpi = new CameraKpi();
        final List<String> got = new ArrayList<>();
        CameraKpi.CameraKpiListener listener = new CameraKpi.CameraKpiListener() {
            @Override
            public void onKpiUpdate(KPI k, long time) {
                got.add(k + "=" + time);
            }
        };
        // The listener is registered for HAL_OPEN and SHOT_TO_SHOT_O only, so START_PREVIEW is
        // timed but never reported.
        kpi.setKpiListener(listener, Arrays.asList(KPI.HAL_OPEN, KPI.SHOT_TO_SHOT_O));

        kpi.startKpiRecord(KPI.HAL_OPEN);
        kpi.startKpiRecord(KPI.START_PREVIEW);
        assertTrue(kpi.contains(KPI.HAL_OPEN));
        // The clock moves only as far as idleFor advances it, so HAL_OPEN's elapsed time is
        // exactly 250.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        kpi.endKpiRecord(KPI.HAL_OPEN);
        kpi.endKpiRecord(KPI.START_PREVIEW);      // no listener for it
        kpi.endKpiRecord(KPI.HAL_OPEN);           // already ended: nothing
        // commitKpiRecord reports the given value, 42, directly, with no start or end call.
        kpi.commitKpiRecord(KPI.SHOT_TO_SHOT_O, 42);
        kpi.startKpiRecord(KPI.SHOT_TO_SHOT_O);
        kpi.removeKpiRecord(KPI.SHOT_TO_SHOT_O);  // dropped: never reported
        kpi.endKpiRecord(KPI.SHOT_TO_SHOT_O);
        assertFalse(kpi.contains(KPI.HAL_OPEN));
        assertEquals(Arrays.asList("HAL_OPEN=250", "SHOT_TO_SHOT_O=42"), got);

        // Only HAL_OPEN is unset, so the same listener still gets SHOT_TO_SHOT_O and 7 is added.
        // The new HAL_OPEN record is not reported.
        kpi.unsetKpiListener(listener, Arrays.asList(KPI.HAL_OPEN));
        kpi.startKpiRecord(KPI.HAL_OPEN);
        kpi.endKpiRecord(KPI.HAL_OPEN);
        kpi.commitKpiRecord(KPI.SHOT_TO_SHOT_O, 7);
        assertEquals(Arrays.asList("HAL_OPEN=250", "SHOT_TO_SHOT_O=42", "SHOT_TO_SHOT_O=7"), got);
    }

    @Test
    public void bestShotXmpWrittenIntoJpegIsReadBackAsTheProvidersType() throws Exception {
        // The maker note is added first, so the checks below can show that writing XMP keeps the
        // EXIF segment.
        byte[] jpeg = withMakerNote(plainJpeg(), "LUX=12");
        OemXmpBuilder builder = new OemXmpBuilder();
        builder.setSpecialTypeId(BestShotProvider.SPECIAL_TYPE_BESTSHOT);
        builder.setBurstId("burst-7");
        builder.setIsPrimaryInBurst(true);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xmp.jpg");
        // The first packet marks the JPEG as a best shot that is primary in burst "burst-7". It is
        // written to a cache file and read back as bytes.
        XmpUtil.writeXMP(ByteBuffer.wrap(jpeg), builder.build(), Uri.fromFile(file));

        // A second write (e.g. a view point added later) replaces the packet rather than adding one.
        byte[] written = Files.readAllBytes(file.toPath());
        OemXmpBuilder burst = new OemXmpBuilder();
        burst.setBurstId("burst-8");
        // The rewrite starts from the file's own bytes, which already hold the first packet.
        XmpUtil.writeXMP(ByteBuffer.wrap(written), burst.build(), Uri.fromFile(file));
        byte[] rewritten = Files.readAllBytes(file.toPath());
        XMPMeta second = XmpUtil.extractXMPMeta(new ByteArrayInputStream(rewritten));
        assertEquals("burst-8", second.getPropertyString(NS, "BurstID"));
        // SpecialTypeID was set only in the first packet, so its absence shows the old packet was
        // replaced, not merged.
        assertNull("only the new packet", second.getPropertyString(NS, "SpecialTypeID"));

        // written still holds the bytes of the first write, so these checks see the first packet
        // even after the file was rewritten.
        XMPMeta read = XmpUtil.extractXMPMeta(new ByteArrayInputStream(written));
        assertEquals(BestShotProvider.SpecialType.BestShotType,
                BestShotProvider.SpecialType.of(read.getPropertyString(NS, "SpecialTypeID")));
        assertEquals("burst-7", read.getPropertyString(NS, "BurstID"));
        // The boolean set by setIsPrimaryInBurst(true) reads back as the integer 1.
        assertEquals(1, read.getPropertyInteger(NS, "BurstPrimary").intValue());
        // The image and its EXIF survive: still a decodable JPEG with its maker note.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(rewritten)).getWidth());
        MakerNotes notes = new MakerNotes();
        notes.processJpegForMakerNotes(rewritten);
        assertEquals(12, MakerNotes.getMnIntValue(notes, Tags.TAG_LUX, -1));
        // Input with no XMP gives null rather than an exception.
        assertNull("a JPEG without XMP", XmpUtil.extractXMPMeta(new ByteArrayInputStream(jpeg)));
    }

    @Test
    public void makerNoteLookupsGiveTheValueOrTheDefault() throws Exception {
        MakerNotes notes = new MakerNotes();
        // The entries are separated by a newline, a ";" and a NUL character, and each entry is
        // still found. All three therefore work as separators.
        notes.processJpegForMakerNotes(withMakerNote(plainJpeg(), "LUX=312.456\nCAL_SENSOR_NAME=imx386;"
                + "HDR_MERGE_TIME=41\0OTP_MANUFACTURE_DATE=12Mar2016\nCAL_VERSION=31Feb2016\nFD_NUMFACES=two"));
        assertEquals("imx386", MakerNotes.getMnStringValue(notes, Tags.TAG_CAL_SENSOR_NAME, null));
        // 312.456 rounded to 2 decimal places is 312.46, compared here with zero tolerance.
        assertEquals(312.46, MakerNotes.getMnDoubleValue(notes, Tags.TAG_LUX, -1, 2), 0);
        assertEquals(41L, MakerNotes.getMnLongValue(notes, Tags.TAG_HDR_MERGE_TIME, -1));
        assertEquals(-1, MakerNotes.getMnIntValue(notes, Tags.TAG_FD_NUMFACES, -1));     // not a number
        assertEquals(-1, MakerNotes.getMnIntValue(notes, Tags.TAG_WNR_ENABLED, -1));     // absent
        // A value that parses with the ddMMMyyyy pattern comes back as written. The value on the
        // next line names a day that does not exist, so the default "NS" comes back.
        assertEquals("12Mar2016", MakerNotes.getMnDateValue(notes, Tags.TAG_OTP_MANUFACTURE_DATE, "ddMMMyyyy", "NS"));
        assertEquals("NS", MakerNotes.getMnDateValue(notes, Tags.TAG_CAL_VERSION, "ddMMMyyyy", "NS"));
        // A null MakerNotes also gives the default, 5 here.
        assertEquals(5, MakerNotes.getMnIntValue(null, Tags.TAG_LUX, 5));

        MakerNotes none = new MakerNotes();
        none.processJpegForMakerNotes(plainJpeg());
        // A JPEG with no EXIF yields no tags, and getTag returns null instead of throwing.
        assertNull(none.getTag(Tags.TAG_LUX));
        try {
            new MakerNotes().processJpegForMakerNotes("not a jpeg".getBytes(StandardCharsets.US_ASCII));
            fail("not a JPEG");
        } catch (RuntimeException expected) {
            // CapturedImageMediaData drops the maker notes of such data.
        }
    }

    private static byte[] plainJpeg() throws IOException {
        // This is an all-black 64 by 48 RGB image encoded by ImageIO. Its width, 64, is what the
        // XMP test checks after rewriting.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The JPEG with an EXIF segment (big-endian TIFF) whose Exif IFD holds the given maker note text. */
    static byte[] withMakerNote(byte[] jpeg, String makerNote) {
        byte[] note = makerNote.getBytes(StandardCharsets.US_ASCII);
        // The TIFF block is 44 bytes of structure plus the note. An 8-byte header comes first.
        // Next is a first IFD of 18 bytes at offset 8 (a 2-byte count, one 12-byte entry, a 4-byte
        // next offset), ending at 26. A second IFD of 18 bytes runs from 26 to 44, and the note
        // text starts at 44.
        ByteBuffer tiff = ByteBuffer.allocate(44 + note.length);
        // "MM" selects big-endian byte order, which matches ByteBuffer's default order. Then come
        // 42 and 8, the offset of the first IFD.
        tiff.put(new byte[] {'M', 'M', 0, 42}).putInt(8);
        // The first IFD's single entry is the Exif IFD pointer: tag 0x8769, type 4 (LONG), count
        // 1, with value 26, the offset of the Exif IFD. The trailing 0 means no further IFD
        // follows.
        tiff.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        // The Exif IFD's single entry is the MakerNote: tag 0x927C, type 7 (UNDEFINED), with the
        // note's byte count and the offset 44 where the note starts.
        tiff.putShort((short) 1).putShort((short) 0x927C).putShort((short) 7).putInt(note.length).putInt(44)
                .putInt(0);
        tiff.put(note);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start-of-image marker. The APP1 segment goes right
        // after them, and the rest of the original JPEG follows unchanged.
        out.write(jpeg, 0, 2);
        // The segment length counts its own 2 length bytes, the 6-byte Exif header and the TIFF
        // block. For the 6-byte note "LUX=12" that gives 2 + 6 + 50 = 58. The length is written
        // high byte first in two bytes, so it must stay below 65536.
        int length = 2 + 6 + tiff.capacity();
        out.write(0xFF);
        out.write(0xE1);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(new byte[] {'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        out.write(tiff.array(), 0, tiff.capacity());
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }
}
