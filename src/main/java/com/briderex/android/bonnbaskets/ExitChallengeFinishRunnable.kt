package com.briderex.android.bonnbaskets

/**
 * Runnable
 *
 * @param listener
 *          The listener that runs the runnable
 */
internal class ExitChallengeFinishRunnable
/**
 * Build the runnable
 *
 * @param listener
 *          The listener that stores the activity to finish
 */
(private val listener: ExitChallengeAnimationListener) : Runnable {

    /**
     * Finish activity
     */
    override fun run() {

        // Finish the activity
        this.listener.activity.finish()

    }

}
