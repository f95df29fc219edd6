package com.motorola.camera.ui.v3.widgets.gl.collision;

import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;

/**
 * Decides how a component reacts when another component's rect overlaps it.
 */
public abstract class CollisionPolicy {

    /**
     * @param other the component that moved
     * @param rect its rect in GL world coordinates
     * @return true if the rect collides with the owner of this policy
     */
    public abstract boolean onCollisionCheck(iGlComponent other, RectWrapper rect);

    /**
     * @return whether the owner should accept clicks in the current collision state
     */
    public abstract boolean isClickEnabled();
}
