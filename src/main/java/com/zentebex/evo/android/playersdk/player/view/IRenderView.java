package com.zentebex.evo.android.playersdk.player.view;

import android.support.annotation.NonNull;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view the player draws into. It reports its surface's life through IRenderCallback and binds
 * the surface to a player through ISurfaceHolder.
 */
public interface IRenderView {

    /**
     * Fits the view into its parent with a 16:9 frame (the value VideoView uses).
     */
    int AR_16_9_FIT_PARENT = 4;

    View getView();

    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(@NonNull IRenderCallback callback);

    void removeRenderCallback(@NonNull IRenderCallback callback);

    interface ISurfaceHolder {

        void bindToMediaPlayer(IMediaPlayer mp);

        @NonNull
        IRenderView getRenderView();
    }

    interface IRenderCallback {

        void onSurfaceCreated(@NonNull ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(@NonNull ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(@NonNull ISurfaceHolder holder);
    }
}
