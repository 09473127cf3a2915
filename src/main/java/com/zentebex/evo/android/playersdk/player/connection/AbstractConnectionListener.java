/*
 * Adapts a core ConnectionListener to SpectatorConnectionConsumer by forwarding each of the four
 * state callbacks at once, together with the stored ConnectionType. The tag lets one consumer tell
 * a video handle's events from an audio handle's. A subclass such as AudioConnectionListener only
 * supplies the type.
 */
package com.zentebex.evo.android.playersdk.player.connection;

import com.zentebex.evo.android.coresdk.ConnectionListener;
import com.zentebex.evo.android.coresdk.error.AbstractEVOException;

/**
 * Hands a stream handle's state changes to the consumer, tagged with the stream's type. Packets
 * reach the player through the ForwardConnectionListener, not here.
 */
abstract class AbstractConnectionListener implements ConnectionListener {

    private final ConnectionType connectionType;
    private final SpectatorConnectionConsumer spectatorConnectionConsumer;

    AbstractConnectionListener(ConnectionType connectionType, SpectatorConnectionConsumer spectatorConnectionConsumer) {
        this.connectionType = connectionType;
        this.spectatorConnectionConsumer = spectatorConnectionConsumer;
    }

    @Override
    public void onConnecting() {
        spectatorConnectionConsumer.onConnecting(connectionType);
    }

    @Override
    public void onConnected() {
        spectatorConnectionConsumer.onConnected(connectionType);
    }

    @Override
    public void onDisconnected() {
        spectatorConnectionConsumer.onDisconnected(connectionType);
    }

    @Override
    public void onError(AbstractEVOException exception) {
        spectatorConnectionConsumer.onConnectionError(connectionType, exception);
    }

    /**
     * Packet data is not examined, so this listener adds no per-packet work on the handle's
     * thread.
     */
    @Override
    public void onPacketReceived(byte[] data, int offset, int length) {
    }
}
