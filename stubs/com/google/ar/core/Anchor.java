// Stand-in for ARCore's com.google.ar.core.Anchor (ARCore is not served).
package com.google.ar.core;

/** A fixed pose in the world. */
public class Anchor implements Trackable {
    private final Pose pose;

    Anchor(Pose pose) {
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
