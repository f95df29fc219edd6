/*
 * Suits a component that ignores other components' rects: every check reports no collision, clicks
 * are always allowed, and no state is kept.
 */
package com.motorola.camera.ui.v3.widgets.gl.collision;

import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;

/**
 * Never collides; clicks stay enabled.
 */
public class NoCollisionPolicy extends CollisionPolicy {

    @Override
    public boolean onCollisionCheck(iGlComponent other, RectWrapper rect) {
        return false;
    }

    @Override
    public boolean isClickEnabled() {
        return true;
    }
}
