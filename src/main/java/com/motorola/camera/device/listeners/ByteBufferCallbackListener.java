package com.motorola.camera.device.listeners;

import java.nio.ByteBuffer;

/**
 * Picture and preview frame data.
 */
public interface ByteBufferCallbackListener extends CallableEventListener<ByteBuffer> {
}
