// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView (Sceneform is not served; nothing is drawn).
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;

/**
 * The AR view. While resumed, it takes a frame from the session every 33 ms on the main looper,
 * moves the scene's camera to the frame's camera pose and calls the scene's update listeners.
 */
public class ArSceneView extends SurfaceView {
    private static final long FRAME_MILLIS = 33;

    private final Scene scene = new Scene();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Session session;
    private Frame arFrame;
    private long lastFrameNanos;
    private boolean resumed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!resumed) {
                return;
            }
            arFrame = session.update();
            long now = arFrame.getTimestamp();
            scene.getCamera().updatePose(arFrame.getCamera().getPose());
            scene.dispatchUpdate(new FrameTime(now, lastFrameNanos == 0 ? 0 : now - lastFrameNanos));
            lastFrameNanos = now;
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public ArSceneView(Context context) {
        super(context);
        session = new Session(context);
    }

    public Scene getScene() {
        return scene;
    }

    public Session getSession() {
        return session;
    }

    /** The latest frame, or null before the first. */
    public Frame getArFrame() {
        return arFrame;
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            handler.post(tick);
        }
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(tick);
    }

    public void destroy() {
        pause();
        session.close();
    }
}
