// Stand-in for Sceneform's com.google.ar.sceneform.Scene (Sceneform is not served).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

/** The root of the node tree, with its camera and the listeners called on every frame. */
public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final Camera camera = new Camera();
    private final List<OnUpdateListener> listeners = new ArrayList<>();

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        listeners.remove(listener);
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(frameTime);
        }
    }
}
