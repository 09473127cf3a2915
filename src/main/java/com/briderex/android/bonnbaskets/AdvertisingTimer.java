/*
 * Counts down an advertising period, showing the activity's shared advertisingTimeLeft counter and
 * calling stopAdvertising on the UI thread when the timer ends.
 */
package com.briderex.android.bonnbaskets;

import android.os.CountDownTimer;
import android.widget.TextView;

class AdvertisingTimer extends CountDownTimer {

	final MainActivity activity;
	final TextView textTimer;

	AdvertisingTimer(MainActivity activity, long millisInFuture, long countDownInterval, TextView textTimer) {
		super(millisInFuture, countDownInterval);

		this.activity = activity;
		this.textTimer = textTimer;
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		// The seconds shown come from advertisingTimeLeft, not millisUntilFinished; 7 shows as
		// 00:07.
		textTimer.setText(String.format("00:%02d", activity.advertisingTimeLeft));
		activity.advertisingTimeLeft--;
	}

	@Override
	public void onFinish()
	{
		textTimer.setText("End");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.stopAdvertising();
			}
		});
	}
}
