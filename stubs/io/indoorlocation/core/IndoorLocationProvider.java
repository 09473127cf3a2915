// Stand-in for io.indoorlocation.core's IndoorLocationProvider, which no registry serves.
package io.indoorlocation.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of indoor locations: it keeps the last one and hands each event to its listeners.
 */
public abstract class IndoorLocationProvider {
    private final List<IndoorLocationProviderListener> listeners = new CopyOnWriteArrayList<>();
    private IndoorLocation lastLocation;

    public abstract void start();

    public abstract void stop();

    public abstract boolean isStarted();

    public void addListener(IndoorLocationProviderListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(IndoorLocationProviderListener listener) {
        listeners.remove(listener);
    }

    public IndoorLocation getLastLocation() {
        return lastLocation;
    }

    public void dispatchIndoorLocationChange(IndoorLocation location) {
        lastLocation = location;
        for (IndoorLocationProviderListener l : listeners) l.onIndoorLocationChange(location);
    }

    public void dispatchOnProviderStarted() {
        for (IndoorLocationProviderListener l : listeners) l.onProviderStarted();
    }

    public void dispatchOnProviderStopped() {
        for (IndoorLocationProviderListener l : listeners) l.onProviderStopped();
    }

    public void dispatchOnProviderError(Error error) {
        for (IndoorLocationProviderListener l : listeners) l.onProviderError(error);
    }
}
