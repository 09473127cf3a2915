package com.zentebex.evo.android.playersdk.player.connection;

/**
 * Reports its events to the consumer tagged as ConnectionType.AUDIO.
 */
final class AudioConnectionListener extends AbstractConnectionListener {

    AudioConnectionListener(SpectatorConnectionConsumer spectatorConnectionConsumer) {
        super(ConnectionType.AUDIO, spectatorConnectionConsumer);
    }
}
