// Stand-in for ARCore's com.google.ar.core.Trackable (ARCore is not served).
package com.google.ar.core;

/** Something the device follows in the world. */
public interface Trackable {
    TrackingState getTrackingState();
}
