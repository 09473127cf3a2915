// Stand-in for ARCore's com.google.ar.core.Camera (ARCore is not served).
package com.google.ar.core;

/** The device camera at one frame; it looks down its local -Z. */
public class Camera implements Trackable {
    private final Pose pose;

    Camera(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }
}
