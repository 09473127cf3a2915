package com.zentebex.evo.android.playersdk.demoapp;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.playersdk.player.connection.ConnectionType;
import com.zentebex.evo.android.playersdk.player.view.VideoViewEventListener;

/**
 * Events of a video view that a slot prepares behind the shown one; its rendering lets the slot
 * switch over to it.
 */
class VideoEventListenerPreparing implements VideoViewEventListener {

    private final Slot.FsmState behavior;

    VideoEventListenerPreparing(Slot.FsmState behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onConnecting(ConnectionType connectionType) {
    }

    @Override
    public void onConnected(ConnectionType connectionType) {
    }

    @Override
    public void onConnectionError(ConnectionType connectionType, AbstractEVOException error) {
        behavior.onPreparingVideoViewError();
    }

    @Override
    public void onDisconnected(ConnectionType connectionType) {
        behavior.onPreparingVideoViewDisconnected();
    }

    @Override
    public void onStartVideoRendering() {
        behavior.onPreparingVideoViewRendering();
    }
}
