/*
 * Receives the events of one spectator connection, each tagged with a ConnectionType, along with
 * the SDP file and errors. It also supplies the Android Context and the IjkMediaPlayer; when the
 * player is null, SpectatorConnection reports default figures.
 */
package com.zentebex.evo.android.playersdk.player.connection;

import android.content.Context;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.playersdk.player.observer.ConnectionErrorObserver;

import java.io.File;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public interface SpectatorConnectionConsumer {

    Context getContext();

    IjkMediaPlayer getMediaPlayer();

    void onReceivedSdpFile(File sdpFile);

    void onConnecting(ConnectionType connectionType);

    void onConnected(ConnectionType connectionType);

    void onDisconnected(ConnectionType connectionType);

    void onConnectionError(ConnectionType connectionType, AbstractEVOException exception);

    void onObservedError(ConnectionType connectionType, ConnectionErrorObserver.ErrorType errorType);
}
