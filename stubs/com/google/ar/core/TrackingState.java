// Stand-in for ARCore's com.google.ar.core.TrackingState (ARCore is not served).
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
