/*
 * Immutable key pairing an orientation with a Direction for hash-based lookups.
 */
package com.motorola.camera.ui.v3.uicomponents.panorama;

/**
 * Key of the panorama layout tables: screen orientation and panning direction. Compared by
 * value, since a new key is built for every lookup.
 */
class ParamKey {
    private final int mOrientation;
    private final Direction mDirection;

    ParamKey(int orientation, Direction direction) {
        mOrientation = orientation;
        mDirection = direction;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ParamKey other = (ParamKey) obj;
        // Enum constants are singletons, so == compares directions by value; two null directions
        // also match.
        return mOrientation == other.mOrientation && mDirection == other.mDirection;
    }

    @Override
    public int hashCode() {
        // Matches equals, since equal keys give equal hashes. A null direction hashes as 0, so
        // orientation 90 with no direction hashes to 2790.
        return 31 * mOrientation + (mDirection != null ? mDirection.hashCode() : 0);
    }
}
