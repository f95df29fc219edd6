/*
 * Maps each kind of capture to the storage type its output is saved as. isVideo is true only for
 * constants stored as VIDEO, so VIDEO_SNAPSHOT, stored as an image, is not video.
 */
package com.motorola.camera;

import com.motorola.camera.saving.Storage.STORAGE_TYPE;

public enum ShotType {

    SINGLE(STORAGE_TYPE.IMAGE), MULTI(STORAGE_TYPE.MULTI_IMAGE), VIDEO(STORAGE_TYPE.VIDEO), PANORAMA(STORAGE_TYPE.PANORAMA),
    VIDEO_SLOW_MOTION(STORAGE_TYPE.VIDEO), VIDEO_SNAPSHOT(STORAGE_TYPE.IMAGE), VIDEO_ULTRA_HD(STORAGE_TYPE.VIDEO),
    SINGLE_RAW(STORAGE_TYPE.IMAGE_RAW), MULTI_RAW(STORAGE_TYPE.IMAGE_RAW);

    private STORAGE_TYPE mStorageType;
    private boolean mIsVideo;

    ShotType(STORAGE_TYPE st) {
        this.mStorageType = st;
        this.mIsVideo = (STORAGE_TYPE.VIDEO.equals(st));
    }

    public STORAGE_TYPE getStorageType() {
        return mStorageType;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

}
