package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.MapView;

/**
 * Puts the indoor-map plugin on a Mapbox map view.
 */
public class PellatroPluginFactory {

    @NonNull
    public static PellatroPlugin create(@NonNull MapView mapView, @NonNull MapOptions mapOptions, @NonNull UISettings uiSettings) {
        return new PellatroPlugin(mapView, mapOptions, uiSettings);
    }
}
