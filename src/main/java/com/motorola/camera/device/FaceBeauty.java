/*
 * Plain holder for four integer face attributes: sex, age, smile degree and orientation. Each has
 * a getter and setter that read or write the public field directly, with no range checks.
 */
package com.motorola.camera.device;

public class FaceBeauty {
    public int mSex;
    public int mAge;
    public int mSmileDegree;
    public int mOrientation;

    public int getAge() {
        return mAge;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getSex() {
        return mSex;
    }

    public void setSex(int sex) {
        mSex = sex;
    }

    public int getSmileDegree() {
        return mSmileDegree;
    }

    public void setSmileDegree(int degree) {
        mSmileDegree = degree;
    }
}
