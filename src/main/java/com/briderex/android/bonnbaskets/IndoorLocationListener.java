/*
 * Passes each indoor location update from a provider to MainActivity.openWatch, and ignores
 * provider errors, starts and stops.
 */
package com.briderex.android.bonnbaskets;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProviderListener;

class IndoorLocationListener implements IndoorLocationProviderListener {

	final MainActivity activity;

	IndoorLocationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onIndoorLocationChange(IndoorLocation indoorLocation)
	{
		// Runs on every location change, so openWatch may be called many times.
		activity.openWatch(indoorLocation);
	}

	@Override
	public void onProviderError(Error error) {}

	@Override
	public void onProviderStarted() {}

	@Override
	public void onProviderStopped() {}
}
