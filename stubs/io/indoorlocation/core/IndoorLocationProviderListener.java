// Stand-in for io.indoorlocation.core's provider listener, which no registry serves.
package io.indoorlocation.core;

public interface IndoorLocationProviderListener {
    void onProviderStarted();

    void onProviderStopped();

    void onProviderError(Error error);

    void onIndoorLocationChange(IndoorLocation indoorLocation);
}
