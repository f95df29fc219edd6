/*
 * Holds a 3D float vector in public fields and changes it in place. The set, add, subtract and
 * multiply methods overwrite this vector's components and return nothing, so a caller that still
 * needs the old value must copy it first with the copy constructor. Lengths and distances are
 * computed as doubles by Math.sqrt and then narrowed to float.
 */
package com.motorola.camera.ui.v3.widgets.gl;

/**
 * A mutable 3 component float vector. All operations work in place.
 */
public class Vector3F {
    public float x;
    public float y;
    public float z;

    /**
     * The fields are float, so they default to zero and this constructor gives (0, 0, 0).
     */
    public Vector3F() {
    }

    public Vector3F(float x, float y, float z) {
        set(x, y, z);
    }

    /**
     * Only the three components are copied, so later changes to v do not affect this vector.
     */
    public Vector3F(Vector3F v) {
        set(v);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3F v) {
        set(v.x, v.y, v.z);
    }

    public void add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public void add(Vector3F v) {
        add(v.x, v.y, v.z);
    }

    public void subtract(float x, float y, float z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
    }

    public void subtract(Vector3F v) {
        subtract(v.x, v.y, v.z);
    }

    public void multiply(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    /**
     * Component-wise multiplication.
     */
    public void multiply(Vector3F v) {
        x *= v.x;
        y *= v.y;
        z *= v.z;
    }

    /**
     * @return the squared length
     */
    public float length2() {
        // It skips the square root, which is enough for comparing lengths; for example, (3, 4, 0)
        // gives 25.
        return x * x + y * y + z * z;
    }

    public float length() {
        return (float) Math.sqrt(length2());
    }

    public float distance(Vector3F v) {
        final float dx = x - v.x;
        final float dy = y - v.y;
        final float dz = z - v.z;
        // The difference is computed inline, with no temporary vector; for example, (1, 2, 2)
        // against the origin gives 3.
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Scales this vector to unit length. A zero vector stays zero.
     */
    public void normalize() {
        final float len = length();
        // Without this check, 1f / 0 would be infinity and 0 times infinity would make every
        // component NaN.
        if (len != 0) {
            multiply(1f / len);
        }
    }

    @Override
    public String toString() {
        return "Vector3F(" + x + ", " + y + ", " + z + ")";
    }
}
