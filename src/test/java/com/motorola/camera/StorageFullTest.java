/*
 * Fills the storage after the camera has started, then taps the shutter. It expects no JPEG, the
 * camera back in IDLE, and the not-enough-storage text in the toast view.
 */
package com.motorola.camera;

import static com.motorola.camera.PhotoTest.photos;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** A harmless mistake the app checks for: a photo while the storage has no room. */
@RunWith(RobolectricTestRunner.class)
public class StorageFullTest {

    @Test
    public void shutterTapWithoutRoomShowsMessageAndSavesNothing() {
        PhoneSession phone = PhoneSession.start();
        // The storage fills up while the camera is open.
        ShadowStatFs.registerStats(Storage.DIRECTORY, 4_000_000, 0, 0);
        CameraApp.getInstance().getSettings().getStorageSetting()
                .updateAvailableStorage(Storage.INTERNAL, 0L);

        phone.tap(ShutterButton.class);
        phone.run(40);

        assertEquals(0, photos().length);
        assertEquals(States.IDLE, phone.state());
        TextView toast = (TextView) phone.activity.findViewById(R.id.toast_message);
        assertEquals(phone.activity.getString(R.string.dialog_not_enough_storage), toast.getText().toString());
    }
}
