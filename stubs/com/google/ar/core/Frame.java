// Stand-in for ARCore's com.google.ar.core.Frame (ARCore is not served).
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** One camera frame: the camera pose and the trackables the device updated in it. */
public class Frame {
    private final Camera camera;
    private final List<Trackable> updated;
    private final long timestamp;

    Frame(Pose cameraPose, List<Trackable> updated, long timestamp) {
        this.camera = new Camera(cameraPose);
        this.updated = updated;
        this.timestamp = timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Trackable t : updated) {
            if (type.isInstance(t)) {
                result.add(type.cast(t));
            }
        }
        return result;
    }
}
