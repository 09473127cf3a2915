package com.zentebex.evo.android.playersdk.player.view;

import android.support.annotation.WorkerThread;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.playersdk.player.connection.ConnectionType;

/**
 * Interface used to pass connection state and video rendering events to a listener.
 */
public interface VideoViewEventListener {

    @WorkerThread
    void onConnecting(ConnectionType connectionType);

    @WorkerThread
    void onConnected(ConnectionType connectionType);

    @WorkerThread
    void onConnectionError(ConnectionType connectionType, AbstractEVOException error);

    @WorkerThread
    void onDisconnected(ConnectionType connectionType);

    /**
     * Called at the beginning of rendering of video
     */
    void onStartVideoRendering();
}
