// Stand-in for Sceneform's com.google.ar.sceneform.math.QuaternionEvaluator (Sceneform is not served).
package com.google.ar.sceneform.math;

import android.animation.TypeEvaluator;

/** Lets an animator turn a node between rotations. */
public class QuaternionEvaluator implements TypeEvaluator<Quaternion> {
    @Override
    public Quaternion evaluate(float fraction, Quaternion start, Quaternion end) {
        return Quaternion.slerp(start, end, fraction);
    }
}
