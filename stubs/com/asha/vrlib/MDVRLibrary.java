// Stand-in for MD360Player4Android's MDVRLibrary (a GL 360-degree video renderer): keeps the modes and hands the video a Surface; draws nothing.
package com.asha.vrlib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class MDVRLibrary {

    private int displayMode;
    private int interactiveMode;
    private int projectionMode;

    private MDVRLibrary(Builder builder) {
        displayMode = builder.displayMode;
        interactiveMode = builder.interactiveMode;
        projectionMode = builder.projectionMode;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public void switchDisplayMode(Context context, int mode) {
        displayMode = mode;
    }

    public void switchInteractiveMode(Context context, int mode) {
        interactiveMode = mode;
    }

    public void switchProjectionMode(Context context, int mode) {
        projectionMode = mode;
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public void onOrientationChanged(Context context) {
    }

    public void setAntiDistortionEnabled(boolean enabled) {
    }

    public void setLensDistance(int distance) {
    }

    public void setViewSizeMm(float widthMm, float heightMm) {
    }

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public static class Builder {

        private int displayMode;
        private int interactiveMode;
        private int projectionMode;
        private IOnSurfaceReadyCallback surfaceReadyCallback;

        public Builder displayMode(int mode) {
            displayMode = mode;
            return this;
        }

        public Builder interactiveMode(int mode) {
            interactiveMode = mode;
            return this;
        }

        public Builder projectionMode(int mode) {
            projectionMode = mode;
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            surfaceReadyCallback = callback;
            return this;
        }

        /**
         * The callback is dropped here, so no mode is ever reported as unsupported. The library
         * calls it when a chosen mode cannot run on the device.
         */
        public Builder ifNotSupport(INotSupportCallback callback) {
            return this;
        }

        /**
         * The video surface is handed over on the main looper, as the renderer does once its
         * texture exists.
         */
        public MDVRLibrary build(GLSurfaceView glSurfaceView) {
            final IOnSurfaceReadyCallback callback = surfaceReadyCallback;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onSurfaceReady(new Surface(new SurfaceTexture(0)));
                    }
                });
            }
            return new MDVRLibrary(this);
        }
    }
}
