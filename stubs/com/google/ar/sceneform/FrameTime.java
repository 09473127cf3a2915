// Stand-in for Sceneform's com.google.ar.sceneform.FrameTime (Sceneform is not served).
package com.google.ar.sceneform;

/** When a frame happens and how long since the last one. */
public class FrameTime {
    private final long startNanos;
    private final long deltaNanos;

    FrameTime(long startNanos, long deltaNanos) {
        this.startNanos = startNanos;
        this.deltaNanos = deltaNanos;
    }

    public float getStartSeconds() {
        return startNanos / 1e9f;
    }

    public float getDeltaSeconds() {
        return deltaNanos / 1e9f;
    }
}
