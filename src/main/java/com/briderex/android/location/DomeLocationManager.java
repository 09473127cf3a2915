/*
 * Wraps a main GPSIndoorLocationProvider plus a one-shot quick-check provider that forwards its
 * first fix to quickCheckListener and then drops that listener. The default listener is set in the
 * constructor and in start(Context); it stores that fix in lastLocation, which getLastLocation
 * prefers over the main provider. prepareQuickCheck swaps in a caller's listener and defers the
 * check until permissionApproved starts the main provider. withinDomeRange separately tests the
 * distance to dome_lat/dome_lng.
 */
package com.briderex.android.location;

import android.content.Context;
import android.location.Location;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProviderListener;

public class DomeLocationManager {
    public static final double dome_lat = 50.70487;
    public static final double dome_lng = 7.060475;
    private final int maxAccuracy = 50; // meters
    /**
     * Inclusive radius for withinDomeRange, compared against the distance in meters returned by
     * distanceTo.
     */
    public static final int maxDistance = 500;//meters
    private GPSIndoorLocationProvider gpsIndoorLocationProvider;
    /**
     * Filled only by the default quick-check listener and cleared by abNULLLastLocatition; while
     * set it shadows the main provider in getLastLocation.
     */
    IndoorLocation lastLocation;
    private boolean doQuickCheck = false;

    /**
     * Listener that receives the result of a one shot quick check
     */
    private IndoorLocationProviderListener quickCheckListener;

    /**
     * The provider of the latest quick check, stopped when the next check starts
     */
    private GPSIndoorLocationProvider quickCheckProvider;

    /**
     * @param context the application context, to start the provider
     */
    public DomeLocationManager(final Context context) {
        // The main provider is only created here; this class starts it only in start() or
        // start(Context).
        gpsIndoorLocationProvider = new GPSIndoorLocationProvider(context, 0L, 5 * 60 * 1000L);
        quickCheckListener = new IndoorLocationProviderListener() {
            @Override
            public void onIndoorLocationChange(IndoorLocation indoorLocation) {
                lastLocation = indoorLocation;
            }

            @Override
            public void onProviderStarted() {

            }

            @Override
            public void onProviderStopped() {

            }

            @Override
            public void onProviderError(Error error) {

            }
        };
        // Runs the quick check at construction, so lastLocation can be filled before the main
        // provider is started.
        quickCheck(context);
    }

    public IndoorLocation getLastLocation() throws Exception {
        if (gpsIndoorLocationProvider == null) {
            throw new Exception("Can't get a last location if it is null (WTF...)");
        } else {
            // A quick-check fix wins even if the main provider has a newer one; once lastLocation
            // is cleared, the provider's last location is returned as it is.
            if (lastLocation != null) {
                return lastLocation;
            } else {
                return gpsIndoorLocationProvider.getLastLocation();
            }
        }
    }

    public boolean isStarted() {
        if (gpsIndoorLocationProvider == null) {
            return false;
        } else {
            return gpsIndoorLocationProvider.isStarted();
        }
    }

    public void start() throws Exception {
        if (gpsIndoorLocationProvider == null) {
            throw new Exception("Can't start a location if it is null (WTF...)");
        } else {
            gpsIndoorLocationProvider.start();
        }
    }

    /**
     * @param context we need the context to give it to the provider
     */
    public void start(final Context context) {
        if (gpsIndoorLocationProvider == null) {
            gpsIndoorLocationProvider = new GPSIndoorLocationProvider(context, 0L, 5 * 60 * 1000L);
        }
        //this variable will be to do a quick check for the indoor location and the screen switch
        quickCheckListener = new IndoorLocationProviderListener() {
            @Override
            public void onIndoorLocationChange(IndoorLocation indoorLocation) {
                lastLocation = indoorLocation;
            }

            @Override
            public void onProviderStarted() {

            }

            @Override
            public void onProviderStopped() {

            }

            @Override
            public void onProviderError(Error error) {

            }
        };
        // The quick check is launched before the main provider starts and on its own provider, so
        // both run side by side until the quick check's first fix.
        quickCheck(context);
        gpsIndoorLocationProvider.start();
    }

    public void stop() {
        if (gpsIndoorLocationProvider == null) {
            return;
        } else {
            // Stops only the main provider; a quick-check provider still waiting for a fix keeps
            // running until that fix or the next quickCheck call.
            gpsIndoorLocationProvider.stop();
        }
    }

    /*
    Used to check if the position is near enough that the device can be in the Dome
     */
    public static boolean withinDomeRange(IndoorLocation position) {
        Location location = new Location("");
        location.setLongitude(dome_lng);
        location.setLatitude(dome_lat);
        // A null position counts as out of range. For example, a point 0.004 degrees of latitude
        // north of dome_lat is roughly 445 m away and passes, while 0.005 degrees is roughly 556 m
        // and fails.
        if (position == null) {
            return false;
        }
        return (position.distanceTo(location) <= maxDistance);
    }

    public void addListener(IndoorLocationProviderListener listener) throws Exception {
        if (gpsIndoorLocationProvider == null) {
            throw new Exception("Can't add a listener to a location if it is null (WTF...)");
        } else {
            gpsIndoorLocationProvider.addListener(listener);
        }
    }

    public void removeListener(IndoorLocationProviderListener listener) throws Exception {
        if (gpsIndoorLocationProvider == null) {
            throw new Exception("Can't add a listener to a location if it is null (WTF...)");
        } else {
            gpsIndoorLocationProvider.removeListener(listener);
        }
    }

    /**
     * Each call starts a separate provider that stops itself on its first fix; if no fix arrives,
     * it runs until the next call stops it.
     */
    private void quickCheck(Context context) {
        if (quickCheckProvider != null) {
            quickCheckProvider.stop();
        }
        final GPSIndoorLocationProvider quickProvider = new GPSIndoorLocationProvider(context);
        quickCheckProvider = quickProvider;
        quickProvider.start();
        quickProvider.addListener(new IndoorLocationProviderListener() {
            @Override
            public void onIndoorLocationChange(IndoorLocation indoorLocation) {
                if (quickCheckListener != null) {
                    quickCheckListener.onIndoorLocationChange(indoorLocation);
                    // Nulling makes delivery one-shot across all quick checks: a later fix or a
                    // later check reaches no one until prepareQuickCheck or start(Context) sets a
                    // new listener.
                    quickCheckListener = null;
                }

                quickProvider.stop();
            }

            @Override
            public void onProviderStarted() {

            }

            @Override
            public void onProviderStopped() {

            }

            @Override
            public void onProviderError(Error error) {

            }
        });
    }

    /**
     * Only stores the listener; if a quick-check provider is still running, its first fix now goes
     * to this listener instead of lastLocation.
     */
    public void prepareQuickCheck(IndoorLocationProviderListener quickCheckListener) {
        doQuickCheck = true;
        this.quickCheckListener = quickCheckListener;
    }

    public void permissionApproved(Context context) {
        try {
            // start() throws only when no main provider exists; in that case the stack trace is
            // printed and the prepared quick check stays pending.
            start();//i can start the gpsIndoorLocationProvider again
            if (doQuickCheck) {
                doQuickCheck = false;
                quickCheck(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //additional hack method
    public void abNULLLastLocatition() {
        lastLocation = null;
    }
}
