/*
 * Handles the player-ready reply by storing the player role on the activity; player two then asks
 * the opponent who they are over the socket, while player one shows a waiting message.
 */
package com.briderex.android.bonnbaskets

import com.briderex.android.rest.RestHelper

internal class HoopSetupPlayerReadyListener(
        val activity: TrainingActivity
) : RestHelper.OnPlayerReadyListener {

    override fun onPlayerReadyReceived(isPlayerOne: Boolean, otherMemberID: String?) {

        // Store result
        this.activity.isPlayerOne = isPlayerOne

        // Player 2 asks the opponent who they are, player 1 waits
        if (!isPlayerOne) {
            this.activity.socketHelper.askWhoYouAre(otherMemberID)
        } else {
            // Views are changed on the UI thread; runOnUiThread runs at once if already there.
            this.activity.runOnUiThread(HoopSetupWaitingRunnable(this))
        }

    }

}
