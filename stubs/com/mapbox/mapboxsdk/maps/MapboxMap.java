// Stand-in for the Mapbox Maps SDK's MapboxMap: keeps the camera and calls the gesture and click listeners; draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.support.annotation.NonNull;

import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {

    /** Size in pixels of the whole Web Mercator world at zoom 0. */
    private static final double TILE_SIZE = 512;

    final List<OnScrollListener> scrollListeners = new CopyOnWriteArrayList<>();
    final List<OnFlingListener> flingListeners = new CopyOnWriteArrayList<>();
    final List<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();
    final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
    final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();

    /**
     * Neither this class nor MapView reads these settings, unlike the SDK, where they turn
     * gestures on and off.
     */
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();

    MapboxMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(@NonNull CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /** Nothing is drawn, so the camera takes the update's position at once. */
    public void animateCamera(@NonNull CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        if (position != null) {
            cameraPosition = position;
        }
    }

    public void addOnScrollListener(@NonNull OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnFlingListener(@NonNull OnFlingListener listener) {
        flingListeners.add(listener);
    }

    public void addOnRotateListener(@NonNull OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void addOnScaleListener(@NonNull OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    /**
     * The geographic point under a screen offset (dx, dy) in pixels from the map's centre, in Web Mercator at the
     * camera's zoom, turned by its bearing.
     */
    LatLng fromScreenOffset(double dx, double dy) {
        // Takes no tilt into account, since this camera has none, while the SDK's projection also
        // allows for the camera's tilt.
        double world = TILE_SIZE * Math.pow(2, cameraPosition.zoom);
        double bearing = Math.toRadians(cameraPosition.bearing);
        double lat = Math.toRadians(cameraPosition.target.getLatitude());
        double x = (cameraPosition.target.getLongitude() + 180) / 360 * world
                + dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double y = (Math.PI - Math.log(Math.tan(Math.PI / 4 + lat / 2))) / (2 * Math.PI) * world
                + dx * Math.sin(bearing) + dy * Math.cos(bearing);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / world))), x / world * 360 - 180);
    }

    void moveBy(double dx, double dy) {
        cameraPosition = new CameraPosition.Builder(cameraPosition).target(fromScreenOffset(dx, dy)).build();
    }

    void zoomBy(double scaleFactor) {
        // The zoom is not clamped, whereas the SDK keeps it between the map's minimum and maximum
        // zoom; a pinch scale factor of 2 adds exactly 1 to the zoom.
        cameraPosition = new CameraPosition.Builder(cameraPosition)
                .zoom(cameraPosition.zoom + Math.log(scaleFactor) / Math.log(2)).build();
    }

    void rotateBy(double degrees) {
        cameraPosition = new CameraPosition.Builder(cameraPosition).bearing(cameraPosition.bearing - degrees).build();
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public interface OnFlingListener {
        void onFling();
    }

    public interface OnRotateListener {
        void onRotateBegin(@NonNull RotateGestureDetector detector);

        void onRotate(@NonNull RotateGestureDetector detector);

        void onRotateEnd(@NonNull RotateGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(@NonNull StandardScaleGestureDetector detector);

        void onScale(@NonNull StandardScaleGestureDetector detector);

        void onScaleEnd(@NonNull StandardScaleGestureDetector detector);
    }

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }
}
