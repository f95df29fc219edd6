/*
 * Finds a loaded GL component by class and taps the screen point where a list draws one of its
 * items. The point is solved backwards. The item's place in the list's own frame comes from its
 * translation, its rect and the list's view offset. The list's inverse transform, sampled at three
 * world points, gives an affine map, which is inverted and turned into screen pixels before
 * PhoneSession.tap.
 */
package com.motorola.camera.panorama;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.robolectric.util.ReflectionHelpers;

/** A finger on the screen: taps where the GL UI draws an item of a list. */
final class GlTouch {
    private GlTouch() {
    }

    /** The GL component of the given class that the surface's texture manager shows. */
    static <T extends iGlComponent> T component(PhoneSession phone, Class<T> type) {
        // mComponents is read by reflection from the texture manager; the first instance of the
        // type is returned, subclasses included.
        Object[] components = ReflectionHelpers.getField(phone.surface.getTextureManager(), "mComponents");
        for (Object c : components) {
            if (type.isInstance(c)) return type.cast(c);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** Taps the centre of item, drawn in list, and lets the phone run. */
    static void tap(PhoneSession phone, ListTexture list, Texture item) {
        PointF p = screenPoint(list, item);
        phone.tap(p.x, p.y);
        phone.run(30);
    }

    /**
     * The list finds an item at its post translation plus its rect, past the scroll offset, in the list's own frame;
     * the list's undoMotionEventTransforms maps GL world to that frame (affine), so it is solved for the item's
     * centre, and world is then turned into screen pixels as TextureManager turns them the other way.
     */
    private static PointF screenPoint(ListTexture list, Texture item) {
        Vector3F pos = item.getPostTranslation();
        RectWrapper rect = item.getRect();
        // The list's view offset, read by reflection, shifts every item in the list's frame and is
        // added to the item's own place.
        Vector3F offset = ReflectionHelpers.callInstanceMethod(list, "getViewMatrixOffset");
        float lx = offset.x + pos.x + rect.centerX();
        float ly = offset.y + pos.y + rect.centerY();
        // Undoing the world origin and the two unit points gives the map's translation o and its
        // columns ex - o and ey - o.
        PointF o = undo(list, 0, 0);
        PointF ex = undo(list, 1, 0);
        PointF ey = undo(list, 0, 1);
        float a = ex.x - o.x, b = ex.y - o.y, c = ey.x - o.x, d = ey.y - o.y;
        // Cramer's rule on that 2x2 matrix; det must be non-zero. With an identity transform, o is
        // (0, 0), a = d = 1, b = c = 0 and det is 1, so the world point equals the local one.
        float det = a * d - b * c;
        float wx = (d * (lx - o.x) - c * (ly - o.y)) / det;
        float wy = (a * (ly - o.y) - b * (lx - o.x)) / det;
        // The world origin is the surface centre with y pointing up, so screen y is half the
        // height minus wy.
        return new PointF(wx + PhoneSession.SURFACE_WIDTH / 2f, PhoneSession.SURFACE_HEIGHT / 2f - wy);
    }

    private static PointF undo(Texture texture, float x, float y) {
        MotionEvent world = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent local = texture.undoMotionEventTransforms(world);
        PointF p = new PointF(local.getX(), local.getY());
        // Both events are recycled only after their coordinates were copied into p.
        world.recycle();
        local.recycle();
        return p;
    }
}
