/*
 * Links a SurfaceView to the player. It registers as its holder's callback, records the surface's
 * holder, format and size as they arrive, and relays each created, changed and destroyed event to
 * every registered IRenderCallback, wrapped in an InternalSurfaceHolder through which a player
 * binds with setDisplay. Video size, sample aspect and aspect mode go to MeasureHelper, whose
 * result onMeasure applies. A callback that registers late is replayed the current surface, so
 * callbacks may be added before or after the surface exists.
 */
package com.zentebex.evo.android.playersdk.player.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * SurfaceView render target of the multi-view tiles. Its surface's life is passed on to the
 * render callbacks, and the player draws into the SurfaceHolder.
 */
final class SurfaceRenderView extends SurfaceView implements IRenderView, SurfaceHolder.Callback {

    private final MeasureHelper measureHelper;
    /**
     * Used as a concurrent set with each key as its own value, so callbacks can be added or
     * removed while the surface events iterate, without ConcurrentModificationException.
     */
    private final Map<IRenderCallback, Object> renderCallbacks = new ConcurrentHashMap<>();
    private SurfaceHolder surfaceHolder;
    private int format;
    private int surfaceWidth;
    private int surfaceHeight;

    public SurfaceRenderView(Context context) {
        super(context);
        measureHelper = new MeasureHelper(this);
        getHolder().addCallback(this);
        // setType is ignored on newer Android, where the type is set automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored, so the last valid size stays in effect.
        if (videoWidth > 0 && videoHeight > 0) {
            measureHelper.setVideoSize(videoWidth, videoHeight);
            // setFixedSize makes the surface buffer the video's size, and the system scales it to
            // the view's bounds; requestLayout then applies the new aspect.
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if (videoSarNum > 0 && videoSarDen > 0) {
            measureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        // Rotation is only logged; the picture is never rotated.
        Log.e("", "SurfaceView doesn't support rotation (" + degree + ")!\n");
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        // The computed size is applied as-is, so in a square tile the 16:9 mode leaves the view
        // shorter than its parent.
        setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
    }

    /**
     * A callback added while the surface exists is told about it at once.
     */
    @Override
    public void addRenderCallback(@NonNull IRenderCallback callback) {
        // Replays created and then changed with the stored format and size, so a late callback
        // sees the same sequence as an early one.
        renderCallbacks.put(callback, callback);
        if (surfaceHolder != null) {
            callback.onSurfaceCreated(new InternalSurfaceHolder(surfaceHolder), surfaceWidth, surfaceHeight);
            callback.onSurfaceChanged(new InternalSurfaceHolder(surfaceHolder), format, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void removeRenderCallback(@NonNull IRenderCallback callback) {
        renderCallbacks.remove(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        for (IRenderCallback callback : renderCallbacks.keySet()) {
            // The size is sent as 0,0 because the real one arrives with the surfaceChanged that
            // Android delivers after surfaceCreated.
            callback.onSurfaceCreated(new InternalSurfaceHolder(holder), 0, 0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        this.format = format;
        surfaceWidth = width;
        surfaceHeight = height;
        for (IRenderCallback callback : renderCallbacks.keySet()) {
            callback.onSurfaceChanged(new InternalSurfaceHolder(holder), format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before notifying, so addRenderCallback stops replaying the surface as soon as
        // teardown begins.
        surfaceHolder = null;
        for (IRenderCallback callback : renderCallbacks.keySet()) {
            callback.onSurfaceDestroyed(new InternalSurfaceHolder(holder));
        }
    }

    /**
     * A new wrapper is built for every event, so two events' holders are never the same object,
     * even for one surface.
     */
    private final class InternalSurfaceHolder implements ISurfaceHolder {

        private final SurfaceHolder holder;

        InternalSurfaceHolder(SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            // A null player is skipped, and the display is left as it was.
            if (mp != null) {
                mp.setDisplay(holder);
            }
        }

        @NonNull
        @Override
        public IRenderView getRenderView() {
            return SurfaceRenderView.this;
        }
    }
}
