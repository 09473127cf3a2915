package com.zentebex.evo.android.playersdk.demoapp;

import android.view.View;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.error.EVOBackendException;
import com.zentebex.evo.android.playersdk.player.connection.ConnectionType;
import com.zentebex.evo.android.playersdk.player.view.DefaultHudView;
import com.zentebex.evo.android.playersdk.player.view.DefaultLoadingIndicatorView;
import com.zentebex.evo.android.playersdk.player.view.VideoView;
import com.zentebex.evo.android.playersdk.player.view.VideoViewEventListener;

/**
 * Events of a slot's shown video view: the HUD observes it once its video stream is connected
 * and again when it renders, the loading indicator goes when it renders, and the slot's state machine gets rendering,
 * errors (503 as the capacity limit) and disconnects.
 */
class VideoEventListenerPrimary implements VideoViewEventListener {

    private final Slot.FsmState behavior;
    private final DefaultHudView hudView;
    private final DefaultLoadingIndicatorView loadingView;
    private final VideoView videoView;

    VideoEventListenerPrimary(Slot.FsmState behavior, DefaultHudView hudView, DefaultLoadingIndicatorView loadingView,
            VideoView videoView) {
        this.behavior = behavior;
        this.hudView = hudView;
        this.loadingView = loadingView;
        this.videoView = videoView;
    }

    @Override
    public void onConnecting(ConnectionType connectionType) {
    }

    @Override
    public void onConnected(ConnectionType connectionType) {
        if (connectionType != ConnectionType.VIDEO) {
            return;
        }
        hudView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setCurrentActivity(DefaultLoadingIndicatorView.CurrentActivity.initializing_player);
                hudView.startObservingVideoView(videoView);
                hudView.enableConnectionTypeIndicator(true);
            }
        });
    }

    @Override
    public void onConnectionError(ConnectionType connectionType, AbstractEVOException error) {
        if (error instanceof EVOBackendException && ((EVOBackendException) error).getStatusCode() == 503) {
            behavior.onCapacityLimitReached();
        } else {
            behavior.onPrimaryVideoViewError();
        }
    }

    @Override
    public void onDisconnected(ConnectionType connectionType) {
        behavior.onPrimaryVideoViewDisconnected();
    }

    /**
     * The HUD is observed again here: the grid may have moved the tile (which stops the HUD's
     * polling) since the stream connected.
     */
    @Override
    public void onStartVideoRendering() {
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                hudView.startObservingVideoView(videoView);
            }
        });
        behavior.onPrimaryVideoViewRendering();
    }
}
