/*
 * Registers a small provider in place of MediaStore's files table and creates three empty pictures
 * in DCIM/Camera, named as a burst cover, a burst member and a lone shot. It asks the camera's
 * best-shot provider about each by id, then reads the display data of the best-shot type. Last, it
 * makes the calling package one with an unknown signature and expects a SecurityException. The
 * stub's static paths are shared state that the test fills before any query reaches it.
 */
package com.motorola.camera.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.motorola.camera.CameraApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * A gallery asks the camera which of its pictures are a burst's best shot, through the provider the
 * manifest declares (content://com.motorola.camera.bestshot); only trusted callers may ask.
 */
@RunWith(RobolectricTestRunner.class)
public class BestShotProviderTest {
    private static final String AUTHORITY = "com.motorola.camera.bestshot";

    /** The phone's MediaStore files table, as far as the provider reads it: _id and _data. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Paths indexed by MediaStore id: the test sets ids 1 to 3 and index 0 stays null, and an
         * id of 4 or more throws ArrayIndexOutOfBoundsException.
         */
        static final String[] sPaths = new String[4];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row holds two values, id then path, so the caller's projection must name exactly
            // two columns in that order.
            MatrixCursor c = new MatrixCursor(projection);
            // The id comes from the last path segment; a non-numeric segment throws
            // NumberFormatException.
            int id = Integer.parseInt(uri.getLastPathSegment());
            c.addRow(new Object[] {id, sPaths[id]});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Creates an empty file under the public DCIM/Camera directory. createNewFile must return
     * true, so a file already there with the same name fails the test.
     */
    private static String picture(String name) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    private String type(ContentResolver resolver, int id) {
        Cursor c = resolver.query(Uri.parse("content://" + AUTHORITY + "/type/" + id), null, null,
                null, null);
        try {
            // An empty cursor means the picture has no special type and gives null; a cursor
            // without special_type_id makes getColumnIndexOrThrow throw.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("special_type_id")) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void galleryLearnsBestShotOfBurstAndUntrustedCallerIsRefused() throws IOException {
        MediaFiles.sPaths[1] = picture("IMG_20240101_120000_BURST000_COVER_TOP.jpg");
        MediaFiles.sPaths[2] = picture("IMG_20240101_120000_BURST001.jpg");
        MediaFiles.sPaths[3] = picture("IMG_20240101_120500.jpg");
        // Registered under the media authority that MediaStore URIs use, after the files exist and
        // their paths are set, so the camera's lookups of these ids reach the stub.
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        ContentResolver resolver = CameraApp.getInstance().getContentResolver();

        // The camera's own process is trusted.
        String bestShot = type(resolver, 1);
        assertEquals("com.motorola.camera.SpecialType.BestShotType", bestShot);
        // The second burst frame is typed as an original, and the picture outside any burst gets
        // no row at all.
        assertEquals("com.motorola.camera.SpecialType.OriginalType", type(resolver, 2));
        assertEquals(null, type(resolver, 3));

        // The type id just returned becomes the path segment of the data URI, which answers with
        // that type's name and configuration.
        Cursor data = resolver.query(Uri.parse("content://" + AUTHORITY + "/data/" + bestShot),
                new String[] {"special_type_name", "configuration"}, null, null, null);
        assertTrue(data.moveToFirst());
        assertEquals("Best shot", data.getString(0));
        assertEquals("badge", data.getString(1));
        data.close();

        // Another app, signed with a certificate the camera does not trust.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.gallery";
        other.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // Adds the package to Robolectric's package manager so its signature can be looked up.
        shadowOf(CameraApp.getInstance().getPackageManager()).installPackage(other);
        ContentProvider provider =
                resolver.acquireContentProviderClient(AUTHORITY).getLocalContentProvider();
        // From here on the provider sees this package as its caller; the earlier queries ran as
        // the camera's own package.
        shadowOf(provider).setCallingPackage(other.packageName);
        try {
            // This query must throw SecurityException instead of answering.
            type(resolver, 1);
            fail("untrusted caller was answered");
        } catch (SecurityException expected) {
        }
    }
}
