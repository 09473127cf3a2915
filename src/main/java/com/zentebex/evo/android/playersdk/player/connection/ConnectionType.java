package com.zentebex.evo.android.playersdk.player.connection;

/**
 * Which stream of a SpectatorConnection an event belongs to.
 */
public enum ConnectionType {
    VIDEO, AUDIO
}
