package com.briderex.android.bonnbaskets

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.animation.Animation

/**
 * Listener
 *
 * @param activity
 *          The activity to finish after animation delay
 */
internal class ExitChallengeAnimationListener
/**
 * Build the listener
 *
 * @param activity
 *          The activity to finish
 */
(val activity: TrainingActivity) : Animation.AnimationListener {

    /**
     * Do nothing at start
     *
     * @param animation
     *          Not used
     */
    override fun onAnimationStart(animation: Animation) {

        // Not used

    }

    /**
     * Do nothing on repeat
     *
     * @param animation
     *          Not used
     */
    override fun onAnimationRepeat(animation: Animation) {

        // Not used

    }

    /**
     * Run delayed finish runnable after animation end
     *
     * @param animation
     *          Not used
     */
    override fun onAnimationEnd(animation: Animation) {

        // Hide notification img
        this.activity.notificationImg.visibility = View.GONE

        // Build score intent
        val scoreIntent = Intent()
        // These extras go back with RESULT_OK; the activity itself finishes one second later
        // through ExitChallengeFinishRunnable.
        scoreIntent.putExtra("ar_score", this.activity.pointsWon)
        scoreIntent.putExtra("training", this.activity.isTraining)
        // "won" is only added outside training, so a reader of a training result must not expect
        // it.
        if (!this.activity.isTraining) {
            scoreIntent.putExtra("won", this.activity.userWonShootout)
        }

        // Set result
        this.activity.setResult(Activity.RESULT_OK, scoreIntent)

        // Force a little wait
        this.activity.messageHandler.postDelayed(
                ExitChallengeFinishRunnable(this), 1000L
        )

    }

}
