/*
 * Holds a rotation angle together with the x, y, z axis it turns about. For example, (orientation,
 * 0, 0, 1) turns a texture in the screen plane. The copy constructor and set copy all four fields.
 */
package com.motorola.camera.ui.v3.widgets.gl;

public class Rotation {
    public float mRot;
    public float mX;
    public float mY;
    public float mZ;

    public Rotation() {
        super();
    }

    public Rotation(float rot, float x, float y, float z) {
        super();
        mRot = rot;
        mX = x;
        mY = y;
        mZ = z;
    }

    public Rotation(Rotation aRotation) {
        mRot = aRotation.mRot;
        mX = aRotation.mX;
        mY = aRotation.mY;
        mZ = aRotation.mZ;
    }

    public void set(Rotation aRotation) {
        mRot = aRotation.mRot;
        mX = aRotation.mX;
        mY = aRotation.mY;
        mZ = aRotation.mZ;
    }

    @Override
    public String toString() {
        return "Rotation: rot(" + mRot + ", " + mX + ", " + mY + ", " + mZ + ")";
    }

    @Override
    public boolean equals(Object aRotation) {
        // An object with the same hashCode matches at once. Otherwise another Rotation matches
        // when all four fields are equal.
        if(aRotation != null && aRotation.hashCode() == hashCode()){
            return true;
        } else if (aRotation != null && aRotation.getClass() == this.getClass()) {
            final Rotation castRotation = (Rotation)aRotation;
            return (mRot == castRotation.mRot && mX == castRotation.mX
                    && mY == castRotation.mY && mZ == castRotation.mZ);
        }
        return false;
    }
}
