// Stand-in for ARCore's com.google.ar.core.Plane (ARCore is not served).
package com.google.ar.core;

/**
 * A detected surface: a centre pose and its extents along the centre's local X and Z. The device
 * (a test or the start) makes planes and grows, moves or loses them through the setters.
 */
public class Plane implements Trackable {
    private volatile Pose centerPose;
    private volatile float extentX;
    private volatile float extentZ;
    private volatile TrackingState trackingState = TrackingState.TRACKING;

    public Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void setCenterPose(Pose centerPose) {
        this.centerPose = centerPose;
    }

    public void setExtent(float extentX, float extentZ) {
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public void setTrackingState(TrackingState trackingState) {
        this.trackingState = trackingState;
    }
}
