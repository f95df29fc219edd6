/*
 * Lets tests press widgets that the app draws on its GL surface rather than as Android views. It
 * finds loaded GL components in the texture manager's component array, reads each texture's
 * post-translation by reflection, and adds the offsets of nested textures to get a world point,
 * which tap turns into screen pixels. Only open and choose wait for textures; tapSetting reads the
 * list directly and relies on open having run first.
 */
package com.motorola.camera.settings;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.SettingTopBar;
import com.motorola.camera.ui.v3.widgets.gl.SettingsList;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListElement;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The user's finger on the settings list: taps on the GL surface where the app draws the top bar's
 * settings button, a row of the list and an entry of a row's popup. Test helper.
 */
final class SettingsListUi {
    private SettingsListUi() {
    }

    /**
     * Returns the first component of the type in the array; with none it throws AssertionError, so
     * the test fails naming the type instead of with a null later.
     */
    private static <T> T component(PhoneSession phone, Class<T> type) {
        Object[] components = ReflectionHelpers.getField(phone.surface.getTextureManager(), "mComponents");
        for (Object c : components) {
            if (type.isInstance(c)) return type.cast(c);
        }
        throw new AssertionError(type + " not loaded");
    }

    /** A tap at a GL world point (origin at the surface centre, y up). */
    private static void tap(PhoneSession phone, float worldX, float worldY) {
        // World (100, 50) on a W×H surface lands at (W/2 + 100, H/2 - 50); y is negated because
        // screen y grows downward.
        float x = worldX + PhoneSession.SURFACE_WIDTH / 2f;
        float y = PhoneSession.SURFACE_HEIGHT / 2f - worldY;
        long t = SystemClock.uptimeMillis();
        // Down and up use the same point, so there is no movement between them; the up's event
        // time is 60 ms after the down's.
        phone.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        phone.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        // Thirty frames give the app time to react before the caller looks at its state.
        phone.run(30);
    }

    /** Lets the phone run until the condition holds; textures load on threads of their own meanwhile. */
    private static void runUntil(PhoneSession phone, BooleanSupplier condition) {
        // At most 300 rounds of one frame plus a 10 ms sleep, about 3 s; on timeout it returns
        // quietly, so callers assert the condition afterwards themselves.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            phone.run(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static boolean loaded(iGlComponent component) {
        return component.getTextureInitState() == iGlComponent.TextureInitState.INITIALIZED;
    }

    /** Taps the settings button of the top bar; the list opens. */
    static void open(final PhoneSession phone) {
        final SettingTopBar bar = component(phone, SettingTopBar.class);
        final SettingsList list = component(phone, SettingsList.class);
        // Both textures must be initialized before their positions and sub-textures are read by
        // reflection.
        runUntil(phone, () -> loaded(bar) && loaded(list));
        Texture barTex = ReflectionHelpers.getField(bar, "mTexture");
        AppSettings.SETTING[] types = ReflectionHelpers.getField(bar, "mSettingTypes");
        Object[] buttons = ReflectionHelpers.getField(barTex, "mSettings");
        // The button sits in mSettings at the index SETTING_LIST has in mSettingTypes; if the bar
        // lacked that type, indexOf gives -1 and the array access throws.
        Texture button = ReflectionHelpers.getField(
                buttons[Arrays.asList(types).indexOf(AppSettings.SETTING.SETTING_LIST)], "mSettingTex");
        // The button's translation is relative to the bar texture, so the two are added to get the
        // world point.
        tap(phone, barTex.getPostTranslation().x + button.getPostTranslation().x,
                barTex.getPostTranslation().y + button.getPostTranslation().y);
        runUntil(phone, () -> phone.state() == States.SETTINGS_OPENED);
        // runUntil gives up without failing, so this assertion is what reports a list that never
        // opened.
        assertEquals(States.SETTINGS_OPENED, phone.state());
    }

    /** Taps the row of a list (the settings list, or a row's popup) whose item matches. */
    private static boolean tapRow(PhoneSession phone, String list, String adapter, Object match) {
        // Rows match by the SettingsListElement's setting in the main list, or by a row's mValue
        // field for popup entries; the first equal row is tapped.
        SettingsList settings = component(phone, SettingsList.class);
        ScrollableListTexture listTex = ReflectionHelpers.getField(settings, list);
        Iterable<Texture> rows = ReflectionHelpers.getField(settings, adapter);
        for (Texture row : rows) {
            Object item = row instanceof SettingsListElement ? ((SettingsListElement) row).getSetting()
                    : ReflectionHelpers.getField(row, "mValue");
            if (match.equals(item)) {
                // x is the list's own x; y adds the list's translation, its view-matrix offset and
                // the row's translation, so the row is hit wherever the list has been shifted.
                tap(phone, listTex.getPostTranslation().x, listTex.getPostTranslation().y
                        + listTex.getViewMatrixOffset().y + row.getPostTranslation().y);
                return true;
            }
        }
        // False when no row matches, including an empty adapter.
        return false;
    }

    /** Taps the list row of a setting. */
    static void tapSetting(PhoneSession phone, AppSettings.SETTING setting) {
        // Fails with a message naming the setting, so a missing row stops the test here instead of
        // tapping nothing.
        assertEquals(setting + " row", true,
                tapRow(phone, "mSettingsListTexture", "mSettingsListAdapter", setting));
    }

    /** Taps an entry of the popup a row opened; false if the popup does not offer the value. */
    static boolean choose(PhoneSession phone, Object value) {
        final Texture popup = ReflectionHelpers.getField(component(phone, SettingsList.class),
                "mSettingsPopupListTexture");
        // Waits until the popup is visible and its alpha has reached 1 before any entry is tapped.
        runUntil(phone, () -> popup.isVisible() && popup.getAlpha() == 1f);
        return tapRow(phone, "mSettingsPopupListTexture", "mSettingsPopupListAdapter", value);
    }
}
