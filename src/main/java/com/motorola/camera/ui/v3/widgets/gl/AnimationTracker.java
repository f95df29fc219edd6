/*
 * A map from id to Animation, kept in insertion order, that the GL thread steps once per frame
 * through animationUpdate. Every method is synchronized on the tracker, so adds and cancels from
 * other threads wait until a running update has finished. An animation leaves the map only when
 * its own update returns false, or when clearAnimations runs.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the running animations of one component, keyed by an id. It is ticked on the GL thread
 * while animations are added and cancelled from other threads.
 */
public class AnimationTracker {

    /**
     * LinkedHashMap keeps insertion order, so animations step in the order they were first added;
     * adding again under an existing id keeps that id's original place.
     */
    private final Map<Integer, Animation<?>> mAnimations = new LinkedHashMap<Integer, Animation<?>>();

    /**
     * Tracks the animation under the id, replacing any animation tracked under it before. The
     * replaced animation is dropped without callbacks.
     */
    public synchronized void addAnimation(Animation<?> animation, int id) {
        mAnimations.put(id, animation);
    }

    /**
     * Steps every animation once and drops those that finished.
     *
     * @param viewMatrix passed to every animation; view matrix animations write into it
     * @return true while any animation is left
     */
    public synchronized boolean animationUpdate(float[] viewMatrix) {
        // Callbacks may add or cancel animations, so the update runs over a copy.
        final List<Map.Entry<Integer, Animation<?>>> entries =
                new ArrayList<Map.Entry<Integer, Animation<?>>>(mAnimations.size());
        for (Map.Entry<Integer, Animation<?>> entry : mAnimations.entrySet()) {
            // The entries are copied rather than referenced, because a live map entry would change
            // if a callback replaced the animation under its key.
            entries.add(new AbstractMap.SimpleEntry<Integer, Animation<?>>(entry));
        }
        for (Map.Entry<Integer, Animation<?>> entry : entries) {
            final Animation<?> animation = entry.getValue();
            if (!animation.animationUpdate(viewMatrix)) {
                // A callback may already have tracked a new animation under the same id.
                if (mAnimations.get(entry.getKey()) == animation) {
                    mAnimations.remove(entry.getKey());
                }
            }
        }
        // Also counts animations that callbacks added during this update, even though those are
        // not stepped until the next call.
        return !mAnimations.isEmpty();
    }

    /**
     * Cancels the animation tracked under the id. It ends, with its callbacks, on the next update.
     */
    public synchronized void cancelAnimation(int id) {
        final Animation<?> animation = mAnimations.get(id);
        if (animation != null) {
            animation.cancelAnimation();
        }
    }

    /**
     * Cancels every tracked animation.
     */
    public synchronized void cancelAnimations() {
        for (Animation<?> animation : mAnimations.values()) {
            animation.cancelAnimation();
        }
    }

    /**
     * Drops every tracked animation without callbacks.
     */
    public synchronized void clearAnimations() {
        mAnimations.clear();
    }

    public synchronized boolean hasAnimation(int id) {
        return mAnimations.containsKey(id);
    }
}
