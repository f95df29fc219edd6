/*
 * Holds helpers shared by the core job tests. settle steps the phone until it reaches a wanted
 * state. tapButton finds a button texture inside a loaded GL component and taps the screen point
 * where that texture is drawn.
 */
package com.motorola.camera.core;

import android.graphics.PointF;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.robolectric.util.ReflectionHelpers;

/** The user's input to the running app that the job tests of this package share. */
final class CoreJobs {
    private CoreJobs() {
    }

    /** Lets the phone run until the camera is in the given state (its start loads on other threads too). */
    static PhoneSession settle(PhoneSession phone, States state) {
        // Runs at most 150 single steps. The phone is returned even if the state was not reached,
        // so callers assert the state themselves.
        for (int i = 0; i < 150 && phone.state() != state; i++) {
            phone.run(1);
        }
        return phone;
    }

    /** A tap on a button texture (a field of a GL component) where the component placed it. */
    static void tapButton(PhoneSession phone, Class<? extends iGlComponent> componentClass, String field) {
        iGlComponent[] components = ReflectionHelpers.getField(phone.surface.getTextureManager(), "mComponents");
        for (iGlComponent component : components) {
            if (componentClass.isInstance(component)) {
                Texture button = ReflectionHelpers.getField(component, field);
                // The texture's post translation is converted to touch coordinates for a preview
                // of the session's surface size, so the tap lands where the component placed the
                // button.
                PointF point = GlToolBox.convertToTouchCoords(button.getPostTranslation(),
                        new PreviewSize(PhoneSession.SURFACE_WIDTH, PhoneSession.SURFACE_HEIGHT));
                phone.tap(point.x, point.y);
                return;
            }
        }
        // Only the first component of the class is used; if none is found, the component is not
        // loaded.
        throw new AssertionError(componentClass.getSimpleName() + " is not loaded");
    }
}
