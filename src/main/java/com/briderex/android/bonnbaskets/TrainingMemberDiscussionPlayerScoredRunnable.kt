package com.briderex.android.bonnbaskets

/**
 * Runnable
 *
 * @param listener
 *          The owner
 */
internal class TrainingMemberDiscussionPlayerScoredRunnable
/**
 * Build the runnable
 *
 * @param listener
 *          The listener storing the activity
 */
(private val listener: TrainingMemberDiscussionListener) : Runnable {

    /**
     * Increment opponent score
     */
    override fun run() {

        // Increment the score
        this.listener.activity.opponentScore++

        // Update display
        this.listener.activity.updateScoreLabel()

    }

}
