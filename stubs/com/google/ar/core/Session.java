// Stand-in for ARCore's com.google.ar.core.Session (ARCore is not served): the AR device itself.
package com.google.ar.core;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AR device. There is no camera here: where the phone is (cameraPose) and which surfaces it
 * sees (planes) are set from outside, by a test or the start, and every update() reports them as
 * a new frame. Every tracking plane counts as updated in each frame, as the device keeps refining
 * the surfaces it sees.
 */
public class Session {
    /** The phone's pose in the world; it looks down its local -Z. */
    public static volatile Pose cameraPose = Pose.makeTranslation(0f, 1.4f, 0f);
    /** The surfaces the device has found. */
    public static final List<Plane> planes = new CopyOnWriteArrayList<>();

    public Session(Context context) {
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }

    public Frame update() {
        List<Trackable> updated = new ArrayList<>();
        for (Plane plane : planes) {
            if (plane.getTrackingState() == TrackingState.TRACKING) {
                updated.add(plane);
            }
        }
        return new Frame(cameraPose, updated, SystemClock.elapsedRealtimeNanos());
    }

    public void pause() {
    }

    public void close() {
    }
}
