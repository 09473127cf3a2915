/*
 * Turns Android location fixes from the GPS and network providers into IndoorLocation events that
 * carry no floor. start registers this object as the listener for each of those providers that the
 * device has, and stop unregisters it. The started flag makes repeated start or stop calls do
 * nothing. onLocationChanged forwards every fix from either provider, so fixes of both kinds
 * arrive interleaved.
 */
package com.briderex.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;

/**
 * An IndoorLocationProvider fed by Android's GPS and network location, without a floor.
 */
public class GPSIndoorLocationProvider extends IndoorLocationProvider implements LocationListener {

    private final LocationManager locationManager;
    private final long minDistance;
    private final long minTime;
    private boolean started = false;

    public GPSIndoorLocationProvider(Context context) {
        // Defaults to no distance threshold and a minimum interval of 1000 ms between updates.
        this(context, 0L, 1000L);
    }

    /**
     * @param minDistance metres between updates
     * @param minTime     milliseconds between updates
     */
    public GPSIndoorLocationProvider(Context context, long minDistance, long minTime) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.minDistance = minDistance;
        this.minTime = minTime;
    }

    /**
     * Without the location permission the provider reports an error and stays stopped.
     */
    @Override
    public void start() {
        if (started) return;
        try {
            // Providers the device lacks are skipped, so a device with neither still reports
            // started, although no updates will arrive.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider))
                    locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
            }
        } catch (SecurityException e) {
            // started stays false here, so a later start call tries the registration again.
            dispatchOnProviderError(new Error(e));
            return;
        }
        started = true;
        dispatchOnProviderStarted();
    }

    @Override
    public void stop() {
        if (!started) return;
        // A single call unregisters this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
        started = false;
        dispatchOnProviderStopped();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onLocationChanged(Location location) {
        dispatchIndoorLocationChange(new IndoorLocation(location, null));
    }
}
