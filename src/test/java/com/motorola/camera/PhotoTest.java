/*
 * Drives one full photo capture through the shutter button and checks what it leaves behind: a
 * JPEG in Storage.DIRECTORY with its EXIF size and orientation, a MediaStore row for that file,
 * the camera back in IDLE, and the gallery thumbnail holding the row's Uri. The other capture
 * tests import photos and assertMediaStoreRow statically. galleryThumbnail reads private fields of
 * the GL texture manager by reflection.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.ui.v3.widgets.gl.GalleryThumbnail;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.GalleryThumbnailTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/** Taking a photo as a user does, with the shutter button. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Test
    public void shutterTapSavesJpegWithExifAndMediaStoreRow() throws IOException {
        PhoneSession phone = PhoneSession.start();

        phone.tap(ShutterButton.class);
        // The run after the tap gives capture and saving time to finish, because the checks below
        // read only their results.
        phone.run(40);

        File[] photos = photos();
        assertEquals(1, photos.length);
        ExifInterface exif = new ExifInterface(photos[0].getPath());
        assertEquals(1600, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(1200, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        assertTrue(exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null);
        // The Uri returned here is compared below with the Uri the thumbnail holds.
        Uri row = assertMediaStoreRow(phone, photos[0]);
        assertEquals(States.IDLE, phone.state());
        // The gallery thumbnail shows the new photo.
        assertEquals(row, galleryThumbnail(phone).getCameraData().getUri());

        // A second photo gives a second file.
        phone.tap(ShutterButton.class);
        phone.run(40);
        // The count covers every .jpg in the directory, so the first photo must still be there
        // alongside the new one.
        assertEquals(2, photos().length);
        assertEquals(States.IDLE, phone.state());
    }

    public static File[] photos() {
        // File.listFiles gives null when the directory does not exist or cannot be read. Null
        // becomes an empty array, so a run with no photo sees length 0 rather than an exception.
        File[] files = new File(Storage.DIRECTORY).listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    /** The MediaStore row of the photo, which is checked to be a JPEG. */
    static Uri assertMediaStoreRow(PhoneSession phone, File photo) {
        // Rows are matched by the file's full path in the DATA column. The projection puts _ID at
        // index 0 and MIME_TYPE at index 1, the indices read below. Try-with-resources closes the
        // cursor on the return and also on a failed assertion.
        try (Cursor c = phone.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE},
                MediaStore.Images.Media.DATA + "=?", new String[] {photo.getPath()}, null)) {
            assertNotNull(c);
            assertTrue("MediaStore row for " + photo, c.moveToFirst());
            assertEquals("image/jpeg", c.getString(1));
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }

    private static GalleryThumbnailTexture galleryThumbnail(PhoneSession phone) {
        // mComponents and mThumbnailTexture are private fields read by name, so renaming either
        // one breaks this lookup at run time rather than at compile time.
        iGlComponent[] components = ReflectionHelpers.getField(phone.surface.getTextureManager(), "mComponents");
        for (iGlComponent component : components) {
            if (component instanceof GalleryThumbnail) {
                return ReflectionHelpers.getField(component, "mThumbnailTexture");
            }
        }
        throw new AssertionError("no gallery thumbnail");
    }
}
