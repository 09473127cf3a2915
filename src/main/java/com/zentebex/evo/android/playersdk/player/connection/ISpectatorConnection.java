package com.zentebex.evo.android.playersdk.player.connection;

import com.zentebex.evo.android.playersdk.player.connection.stats.SpectatorConnectionStats;

public interface ISpectatorConnection {

    /**
     * Sum of the stream handles' statistics and the player's, at the time of the call.
     */
    SpectatorConnectionStats getCurrentSpectatorConnectionStats();
}
