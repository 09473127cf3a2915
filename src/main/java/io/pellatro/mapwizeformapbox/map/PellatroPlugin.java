/*
 * Shows a venue's places on a Mapbox map and follows the user's indoor location. Once getMapAsync
 * hands over the map, the compass is set, taps are hooked and the places are fetched on a new
 * thread. They are then stored and announced to the did-load listener on the main looper. A tap is
 * matched against the place polygons and sent to every click listener as a ClickEvent. Each
 * location from the provider is kept, and the camera moves to it while following is on.
 */
package io.pellatro.mapwizeformapbox.map;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.turf.TurfJoins;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;
import io.pellatro.mapwizeformapbox.api.Api;
import io.pellatro.mapwizeformapbox.api.Place;

/**
 * The indoor map on a Mapbox map: loads the venue's places from the indoor-map API, tells when they are loaded,
 * reports taps on them and moves the camera with the user's indoor location while following the user.
 */
public class PellatroPlugin {

    /** Follow-user modes: 0 leaves the camera alone; 1 and 2 keep it on the user's location. */
    public static final int FOLLOW_USER_NONE = 0;

    private static final String TAG = "PellatroPlugin";

    /**
     * Brings the loaded places back to the main looper, where places is set and the did-load
     * listener called.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener added during a click dispatch leaves the running loop on its
     * snapshot.
     */
    private final List<OnClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private MapboxMap mapboxMap;
    private List<Place> places;
    private OnDidLoadListener onDidLoadListener;
    private IndoorLocationProvider locationProvider;
    private IndoorLocation userLocation;
    private int followUserMode = FOLLOW_USER_NONE;

    /**
     * Only location changes act; provider errors are logged, and start and stop are ignored.
     */
    private final IndoorLocationProviderListener locationListener = new IndoorLocationProviderListener() {
        @Override
        public void onProviderStarted() {
        }

        @Override
        public void onProviderStopped() {
        }

        @Override
        public void onProviderError(Error error) {
            Log.w(TAG, "Location provider error", error);
        }

        @Override
        public void onIndoorLocationChange(IndoorLocation indoorLocation) {
            userLocation = indoorLocation;
            followUser();
        }
    };

    PellatroPlugin(MapView mapView, MapOptions mapOptions, UISettings uiSettings) {
        // Until this callback runs, mapboxMap is null and taps are not hooked, so followUser and
        // clicks do nothing.
        mapView.getMapAsync(map -> {
            mapboxMap = map;
            map.getUiSettings().setCompassEnabled(uiSettings.compassEnabled);
            map.addOnMapClickListener(this::onMapClick);
            loadPlaces();
        });
    }

    private void loadPlaces() {
        new Thread(() -> {
            try {
                List<Place> loaded = Api.getPlaces();
                mainHandler.post(() -> {
                    places = loaded;
                    // A listener set after the places arrive is not called for them.
                    if (onDidLoadListener != null) {
                        onDidLoadListener.didLoad(this);
                    }
                });
            } catch (IOException | JSONException e) {
                // On failure places stays null, so taps are never reported and the did-load
                // listener is never called.
                Log.e(TAG, "Loading the venue's places failed", e);
            }
        }, TAG).start();
    }

    private boolean onMapClick(@NonNull LatLng point) {
        if (places == null) {
            return false;
        }
        // Turf points take longitude first, unlike LatLng.
        Point tapped = Point.fromLngLat(point.getLongitude(), point.getLatitude());
        Place clicked = null;
        // Where places overlap, the first one in list order whose polygon contains the tap wins.
        for (Place place : places) {
            if (TurfJoins.inside(tapped, place.getGeometry())) {
                clicked = place;
                break;
            }
        }
        ClickEvent event = new ClickEvent(clicked != null ? ClickEvent.PLACE_CLICK : ClickEvent.MAP_CLICK, clicked);
        for (OnClickListener listener : clickListeners) {
            listener.onClickEvent(event);
        }
        // True tells Mapbox the tap was consumed, which happens only for place taps.
        return clicked != null;
    }

    private void followUser() {
        if (followUserMode != FOLLOW_USER_NONE && userLocation != null && mapboxMap != null) {
            LatLng target = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            // The new position starts from the current camera, so zoom, bearing and tilt stay and
            // only the target moves.
            mapboxMap.animateCamera(map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).build());
        }
    }

    public int getFollowUserMode() {
        return followUserMode;
    }

    /** Turning following on moves the camera to the user's last location at once. */
    public void setFollowUserMode(int followUserMode) {
        this.followUserMode = followUserMode;
        followUser();
    }

    public void setOnDidLoadListener(OnDidLoadListener onDidLoadListener) {
        this.onDidLoadListener = onDidLoadListener;
    }

    public void addOnClickListener(@NonNull OnClickListener listener) {
        clickListeners.add(listener);
    }

    public void setLocationProvider(@NonNull IndoorLocationProvider provider) {
        // Detaching from the old provider keeps a single provider feeding locations.
        if (locationProvider != null) {
            locationProvider.removeListener(locationListener);
        }
        locationProvider = provider;
        provider.addListener(locationListener);
        // A location the provider already has is applied at once rather than at its next change.
        if (provider.getLastLocation() != null) {
            locationListener.onIndoorLocationChange(provider.getLastLocation());
        }
    }

    /** Stops taking the provider's locations. */
    public void onPause() {
        // The provider is kept; only another setLocationProvider call attaches the listener again.
        if (locationProvider != null) {
            locationProvider.removeListener(locationListener);
        }
    }

    public interface OnDidLoadListener {
        void didLoad(PellatroPlugin plugin);
    }

    public interface OnClickListener {
        void onClickEvent(@NonNull ClickEvent event);
    }
}
