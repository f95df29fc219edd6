/*
 * StartPreviewData has public mutable fields and an empty constructor, so the sender fills in
 * orientation and facing afterwards.
 */
package com.motorola.camera.device.listeners;

/**
 * Completes when the first preview frame arrives.
 */
public interface StartPreviewListener extends CallableListener<StartPreviewListener.StartPreviewData> {

    class StartPreviewData {
        public int mDisplayOrientation;
        public int mFacing;

        public StartPreviewData() {
        }
    }
}
