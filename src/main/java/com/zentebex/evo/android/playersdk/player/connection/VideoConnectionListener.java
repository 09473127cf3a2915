/*
 * Binds AbstractConnectionListener to ConnectionType.VIDEO and the given consumer; all other
 * behaviour comes from the base class.
 */
package com.zentebex.evo.android.playersdk.player.connection;

final class VideoConnectionListener extends AbstractConnectionListener {

    VideoConnectionListener(SpectatorConnectionConsumer spectatorConnectionConsumer) {
        super(ConnectionType.VIDEO, spectatorConnectionConsumer);
    }
}
