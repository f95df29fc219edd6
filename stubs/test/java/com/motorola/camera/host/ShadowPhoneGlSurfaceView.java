/*
 * Host stand-in: the GL thread of a GLSurfaceView under Robolectric. No GL surface is ever created there, so this
 * shadow starts no thread: it keeps the renderer and the queued events, and PhoneHost plays them on the calling
 * thread (events first, then the renderer's callbacks), as the GL thread would.
 */
package com.motorola.camera.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(GLSurfaceView.class)
public class ShadowPhoneGlSurfaceView extends ShadowGLSurfaceView {
    private GLSurfaceView.Renderer mRenderer;
    private final List<Runnable> mEvents = new ArrayList<>();
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return mRenderMode;
    }

    /**
     * Draws nothing here; the real view wakes its GL thread to render a frame.
     */
    @Implementation
    protected void requestRender() {
    }

    /**
     * Kept until runEvents, not run on a GL thread.
     */
    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (mEvents) {
            mEvents.add(r);
        }
    }

    GLSurfaceView.Renderer getRenderer() {
        return mRenderer;
    }

    /** Runs the queued events in their order, including those that they queue. */
    void runEvents() {
        while (true) {
            Runnable r;
            synchronized (mEvents) {
                if (mEvents.isEmpty()) return;
                r = mEvents.remove(0);
            }
            r.run();
        }
    }
}
