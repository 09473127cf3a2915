/*
 * Counts down the game time using Android's CountDownTimer. Each tick writes the remaining time
 * into the activity and both time displays. On finish it plays the end sound, removes the timer
 * node if points were won, and ends the game.
 */
package com.briderex.android.bonnbaskets

import android.os.CountDownTimer
import android.support.v7.widget.AppCompatTextView
import com.google.ar.sceneform.AnchorNode
import java.util.concurrent.TimeUnit

/**
 * Counts down the remaining game time, updating the time displays and ending the game when it runs out
 */
class GameCountDownTimer(private val activity: ConesActivity, millis: Long, interval: Long) : CountDownTimer(millis, interval) {

    override fun onFinish() {
        // play the game end sound
        activity.sounds?.play(activity.soundIDs[8], 1f, 1f, 1, 0, 1f)

        if (activity.pointsWon > 0) {
            (activity.virtualTimerNode.parent as AnchorNode).removeChild(activity.virtualTimerNode)
        }

        // Releasing the sound pool is delayed two seconds so the end sound played above is not cut
        // off.
        activity.handler?.postDelayed({ activity.sounds?.release() }, TimeUnit.SECONDS.toMillis(2))
        activity.finishGame()
    }

    override fun onTick(millisUntilFinished: Long) {
        activity.remainingTime = millisUntilFinished
        // For example, 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as "02:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
        val timeLeft = activity.getString(R.string.time_left, minutes, seconds)
        activity.virtualTimerText?.text = String.format("%02d:%02d", minutes, seconds)
        activity.findViewById<AppCompatTextView>(R.id.timeLeftView).text = timeLeft
    }

}
