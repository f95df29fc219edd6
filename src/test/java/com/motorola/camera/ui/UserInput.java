/*
 * Turns test actions into the input the running camera app receives: touch events dispatched to
 * the activity, back key presses, and waits on the camera FSM. Points are given in GL world
 * coordinates and mapped to screen pixels with PhoneSession's surface size. Each action ends by
 * running the phone for some frames so the app handles it. openSettingsList and tapSettingsRow
 * read private fields of the top bar and settings components through reflection to find where to
 * tap, so renaming those fields breaks these helpers.
 */
package com.motorola.camera.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.TextureManager;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SettingTopBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.Arrays;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/** The user's input to the running app, as the app receives it. */
final class UserInput {
    private UserInput() {
    }

    /** Lets the phone run until the FSM is in the given state (at most 200 frames). */
    static void runUntil(PhoneSession phone, States state) {
        // Stops at the state or after 200 frames without asserting, so a caller that needs the
        // state must check it itself.
        for (int i = 0; i < 200 && phone.state() != state; i++) {
            phone.run(1);
        }
    }

    /** A finger tap at a point of the GL world (origin at the surface centre, y up). */
    static void tap(PhoneSession phone, float x, float y) {
        // With zero steps the move loop does nothing, so a tap is a down followed by an up at the
        // same point.
        drag(phone, x, y, x, y, 0);
    }

    /** A finger put down at a GL world point, moved in steps to the end point, and lifted. */
    static void drag(PhoneSession phone, float x0, float y0, float x1, float y1, int steps) {
        long down = SystemClock.uptimeMillis();
        touch(phone, down, MotionEvent.ACTION_DOWN, x0, y0);
        // Two frames run between the down and the first move or up, so the app sees the press
        // before the finger moves.
        phone.run(2);
        for (int i = 1; i <= steps; i++) {
            // Step i lies i/steps of the way along; from y 0 to 300 in 12 steps the moves land at
            // 25, 50, up to 300, so the last move reaches the end point.
            touch(phone, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps,
                    y0 + (y1 - y0) * i / steps);
            phone.run(1);
        }
        touch(phone, down, MotionEvent.ACTION_UP, x1, y1);
        // Twenty frames after the lift give the app time to act on the whole gesture before the
        // caller checks anything.
        phone.run(20);
    }

    /** The screen event at a GL world point, handed to the activity as the window would. */
    private static void touch(PhoneSession phone, long down, int action, float x, float y) {
        // GL x is added to the surface centre and GL y is subtracted, because screen y grows
        // downward; the GL point (100, 200) lands 100 px right of the centre and 200 px above it.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                PhoneSession.SURFACE_WIDTH / 2f + x, PhoneSession.SURFACE_HEIGHT / 2f - y, 0);
        phone.activity.dispatchTouchEvent(event);
        // MotionEvent.obtain takes the event from a pool, and recycle hands it back once dispatch
        // returns.
        event.recycle();
    }

    static void pressBack(PhoneSession phone) {
        // The down and then the up are sent, in the order a real press delivers them.
        phone.activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.activity.onKeyUp(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        phone.run(20);
    }

    /** Taps the settings icon of the top bar once the bar and the list have loaded. */
    static void openSettingsList(PhoneSession phone) {
        TextureManager textures = phone.surface.getTextureManager();
        iGlComponent bar = textures.getComponent(TextureManager.DrawOrder.SETTING_CONTROLS);
        iGlComponent list = textures.getComponent(TextureManager.DrawOrder.SETTINGS);
        // Textures load on threads of their own.
        for (int i = 0; i < 300 && !(loaded(bar) && loaded(list)); i++) {
            phone.run(1);
            SystemClock.sleep(10);
        }
        // The icon's index in mSettingTypes is also its index among the bar's item textures.
        AppSettings.SETTING[] types = ReflectionHelpers.getField(bar, "mSettingTypes");
        SettingTopBarTexture barTexture = ReflectionHelpers.getField(bar, "mTexture");
        Vector3F icon = barTexture.getItemTexture(
                Arrays.asList(types).indexOf(AppSettings.SETTING.SETTING_LIST)).getPostTranslation();
        // The item's translation is relative to the bar, so adding the bar's own translation gives
        // the icon's world point.
        icon.add(barTexture.getPostTranslation());
        tap(phone, icon.x, icon.y);
        // This is runUntil, which does not fail if SETTINGS_OPENED is never reached.
        runUntil(phone, States.SETTINGS_OPENED);
    }

    private static boolean loaded(iGlComponent component) {
        return component.getTextureInitState() == iGlComponent.TextureInitState.INITIALIZED;
    }

    /** @return whether the open settings list holds the row of the given SettingsList key */
    static boolean hasSettingsRow(PhoneSession phone, String key) {
        return settingsRow(phone, key) != null;
    }

    /**
     * Taps the row of the given SettingsList key; a row outside the list's window is first
     * scrolled into it by dragging the list.
     */
    static void tapSettingsRow(PhoneSession phone, String key) {
        Texture row = settingsRow(phone, key);
        // Null means the list holds no row for the key, which is reported as an assertion failure.
        if (row == null) {
            throw new AssertionError("no settings row " + key);
        }
        ScrollableListTexture list = settingsList(phone);
        // half is half the visible height of the list's window and rowHalf half the row's height;
        // the row is fully shown when y - rowHalf >= -half and y + rowHalf <= half.
        float half = list.getOnScreenSize().y / 2f;
        float rowHalf = row.getLayoutSize().y / 2f;
        // The row's centre in the list's window (y up, 0 at the window's centre).
        float y = list.getViewMatrixOffset().y + row.getPostTranslation().y;
        // At most 20 drags are made; if the row is still outside the window after them, the tap
        // below lands at its computed, off-window point.
        for (int i = 0; i < 20 && (y - rowHalf < -half || y + rowHalf > half); i++) {
            // The finger moves up to show rows below, down to show rows above.
            float move = Math.signum(-y) * half;
            float x = list.getPostTranslation().x;
            float centre = list.getPostTranslation().y;
            // Twelve move steps, each followed by a frame, spread the drag over time instead of
            // sending a single jump.
            drag(phone, x, centre - move / 2f, x, centre + move / 2f, 12);
            // The view offset changes as the list scrolls, so y is read again after every drag.
            y = list.getViewMatrixOffset().y + row.getPostTranslation().y;
        }
        // y is relative to the list's centre, so the list's own translation is added to get the
        // world point to tap.
        tap(phone, list.getPostTranslation().x, list.getPostTranslation().y + y);
    }

    /**
     * Returns the ScrollableListTexture held in the private mSettingsListTexture field of the
     * SETTINGS component.
     */
    private static ScrollableListTexture settingsList(PhoneSession phone) {
        return ReflectionHelpers.getField(phone.surface.getTextureManager()
                .getComponent(TextureManager.DrawOrder.SETTINGS), "mSettingsListTexture");
    }

    /** @return the row of the given key if the settings list holds it, else null */
    private static Texture settingsRow(PhoneSession phone, String key) {
        // Matches the key against the toString of each key in mSettingListMap. It returns the
        // mapped texture only if the list's adapter holds that same instance, so a mapped row
        // missing from the adapter counts as absent.
        Object component = phone.surface.getTextureManager()
                .getComponent(TextureManager.DrawOrder.SETTINGS);
        Map<?, ?> rows = ReflectionHelpers.getField(component, "mSettingListMap");
        for (Map.Entry<?, ?> row : rows.entrySet()) {
            if (row.getKey().toString().equals(key)) {
                for (Texture item : settingsList(phone).getAdapter()) {
                    if (item == row.getValue()) {
                        return item;
                    }
                }
            }
        }
        return null;
    }
}
