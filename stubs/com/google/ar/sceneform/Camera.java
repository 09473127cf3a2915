// Stand-in for Sceneform's com.google.ar.sceneform.Camera (Sceneform is not served).
package com.google.ar.sceneform;

import com.google.ar.core.Pose;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/** The scene's camera node; each frame puts it at the device camera's pose. */
public class Camera extends Node {
    Camera() {
        setName("Camera");
    }

    void updatePose(Pose pose) {
        setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
        setWorldRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
    }
}
