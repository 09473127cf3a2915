// Stand-in for ARCore's com.google.ar.core.Pose (ARCore is not served).
package com.google.ar.core;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/** A rigid transform: a rotation (x, y, z, w), then a translation, in metres. */
public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0f, 0f, 0f}, new float[] {0f, 0f, 0f, 1f});

    private final float[] translation;
    private final Quaternion rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = new Quaternion(rotation[0], rotation[1], rotation[2], rotation[3]);
    }

    public static Pose makeTranslation(float x, float y, float z) {
        return new Pose(new float[] {x, y, z}, new float[] {0f, 0f, 0f, 1f});
    }

    public static Pose makeTranslation(float[] translation) {
        return makeTranslation(translation[0], translation[1], translation[2]);
    }

    public static Pose makeRotation(float x, float y, float z, float w) {
        return new Pose(new float[] {0f, 0f, 0f}, new float[] {x, y, z, w});
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    public float qx() {
        return rotation.x;
    }

    public float qy() {
        return rotation.y;
    }

    public float qz() {
        return rotation.z;
    }

    public float qw() {
        return rotation.w;
    }

    public Pose extractRotation() {
        return makeRotation(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    public Pose extractTranslation() {
        return makeTranslation(translation);
    }

    /** This pose applied to a point: rotated, then moved. */
    public float[] transformPoint(float[] point) {
        Vector3 v = rotation.rotateVector(new Vector3(point[0], point[1], point[2]));
        return new float[] {v.x + translation[0], v.y + translation[1], v.z + translation[2]};
    }

    /** Local axis 0, 1 or 2 (x, y, z) in world coordinates, times scale. */
    public float[] getTransformedAxis(int axis, float scale) {
        Vector3 unit = new Vector3(axis == 0 ? scale : 0f, axis == 1 ? scale : 0f, axis == 2 ? scale : 0f);
        Vector3 v = rotation.rotateVector(unit);
        return new float[] {v.x, v.y, v.z};
    }

    @Override
    public String toString() {
        return "t:[" + tx() + ", " + ty() + ", " + tz() + "], q:" + rotation;
    }
}
