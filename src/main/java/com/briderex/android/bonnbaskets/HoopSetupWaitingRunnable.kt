/*
 * Puts the waiting-for-opponent text into the activity's warning label, reaching the activity
 * through its listener.
 */
package com.briderex.android.bonnbaskets

internal class HoopSetupWaitingRunnable(private val listener: HoopSetupPlayerReadyListener) : Runnable {

    override fun run() {

        // Notify waiting
        this.listener.activity.warningText.setText(R.string.ar_shootout_waiting_opponent)

    }

}
