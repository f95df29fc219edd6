/*
 * Checks the settings list through a full visit: it slides in to mListOnPos at full alpha, a drag
 * past either end stops with the end row on the window's edge, and a row brought into view toggles
 * on tap. Finally the header's back arrow slides it to mListOnPos plus mSlideDelta, at alpha 0 and
 * hidden. Positions and textures come from fields of the SettingsList component. Opening the list
 * and tapping rows reuse SettingsJobTest's helpers.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings list: its slide animations end where they should, and scrolling stops at the list's ends. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

    @Test
    public void listSlidesInScrollsWithinItsEndsAndSlidesOut() {
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        SettingsList settings = GlTouch.component(phone, TextureManager.DrawOrder.SETTINGS);
        ScrollableListTexture list = GlTouch.field(settings, "mSettingsListTexture");

        SettingsJobTest.openSettings(phone);
        GlTouch.runUntil(phone, States.SETTINGS_OPENED);
        // The on position is read only once SETTINGS_OPENED is reached, when the slide-in has
        // ended.
        Vector3F onPos = GlTouch.field(settings, "mListOnPos");
        assertPosition(onPos, list.getPostTranslation());
        assertEquals(1f, list.getAlpha(), 0f);

        // The finger goes up further than the list can scroll: the last row stops at the window's bottom.
        RectWrapper window = list.getRect();
        // This is the scroll range: content height minus window height. A content of 2000 in a
        // window of 1200 gives 800.
        float scrollable = list.getLayoutSize().y - window.height();
        // The drag covers scrollable + 700 in 12 steps, 700 more than the list can move, so a list
        // without clamping would overshoot.
        GlTouch.drag(phone, 0, -500, 0, -500 + scrollable + 700, 12);
        Texture last = list.getAdapter().get(list.getAdapter().size() - 1);
        // The row's bottom in window space is its translation plus its rect bottom plus the scroll
        // offset, compared within 0.5.
        assertEquals(window.mRectF.bottom, last.getPostTranslation().y + last.getRect().mRectF.bottom
                + list.getViewMatrixOffset().y, 0.5f);

        // A row scrolled into view takes its tap.
        Object grid = CameraApp.getInstance().getSettings().get(AppSettings.SETTING.ASSISTIVE_GRID).getValue();
        SettingsJobTest.tapRow(phone, list, AppSettings.SETTING.ASSISTIVE_GRID);
        // Only a change is checked, so this holds for a boolean or any other value type.
        assertNotEquals(grid, CameraApp.getInstance().getSettings().get(AppSettings.SETTING.ASSISTIVE_GRID).getValue());

        // Down further than the list can scroll: the first row stops at the window's top.
        GlTouch.drag(phone, 0, 500, 0, 500 - scrollable - 700, 12);
        // After the reverse drag, the first row's top must meet the window's top.
        Texture first = list.getAdapter().get(0);
        assertEquals(window.mRectF.top, first.getPostTranslation().y + first.getRect().mRectF.top
                + list.getViewMatrixOffset().y, 0.5f);

        // The header's back arrow closes the list, which slides out by its slide distance and fades.
        Vector3F arrow = new Vector3F(GlTouch.<Vector3F>field(settings, "mHeaderOnPos"));
        arrow.add(GlTouch.<Texture>field(GlTouch.field(settings, "mHeaderTexture"), "mBackArrowTexture")
                .getPostTranslation());
        // The tap point is the header's on position plus the back arrow texture's translation.
        GlTouch.tap(phone, arrow.x, arrow.y);
        GlTouch.runUntil(phone, States.IDLE);
        Vector3F offPos = new Vector3F(onPos);
        // The expected off position is the on position moved by mSlideDelta.
        offPos.add(GlTouch.<Vector3F>field(settings, "mSlideDelta"));
        assertPosition(offPos, list.getPostTranslation());
        assertEquals(0f, list.getAlpha(), 0f);
        // Beyond alpha 0, the list must also report itself not visible.
        assertFalse(list.isVisible());
    }

    /**
     * Only x and y are compared, each within 0.01.
     */
    private static void assertPosition(Vector3F expected, Vector3F actual) {
        assertEquals(expected.x, actual.x, 0.01f);
        assertEquals(expected.y, actual.y, 0.01f);
    }
}
