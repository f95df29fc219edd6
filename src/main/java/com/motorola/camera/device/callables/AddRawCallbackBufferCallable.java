/*
 * Invokes the camera's hidden addRawImageCallbackBuffer(byte[]) method through reflection to hand
 * it a buffer for raw image callbacks. call() returns a failed result only when no camera is open
 * in the shared camera data. A missing or inaccessible method, or an exception thrown inside it,
 * still ends in a success result, so callers cannot tell whether the buffer was actually added.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.device.listeners.CameraListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Adds a frame to be used as a buffer for raw image callbacks.  This is an undocumented API.
 */
public class AddRawCallbackBufferCallable extends CameraCallable<Void> {

    /** TAG */
    private static final String TAG = AddRawCallbackBufferCallable.class.getSimpleName();

    /** Data to add to buffer. */
    private final byte[] mBuffer;

    /** Constructor. */
    public AddRawCallbackBufferCallable(byte[] buffer, CameraListener cameraListener) {
        super(cameraListener);
        mBuffer = buffer;
    }

    @Override
    public CallableReturn<Void> call() {
        final Camera camera = getCameraData().mCamera;
        if (camera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }
        try {
            // getDeclaredMethod searches only the runtime class of the camera object, so the
            // lookup succeeds only if that exact class declares the method with a single byte[]
            // parameter.
            Method m = camera.getClass().getDeclaredMethod("addRawImageCallbackBuffer",byte[].class);
            m.invoke(camera, mBuffer);
        } catch (NoSuchMethodException e) {
            if (shouldLog()) {
                Log.d(TAG, "addRawImageCallbackBuffer", e);
            }
        } catch (IllegalAccessException e) {
            if (shouldLog()) {
                Log.d(TAG, "addRawImageCallbackBuffer", e);
            }
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the invoked method are logged at error level regardless of
            // shouldLog(), yet control still falls through to the success return.
            Log.e(TAG, "addRawImageCallbackBuffer", e);
        }
        return new CallableReturn<Void>((Void) null);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean shouldLog() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }
}
