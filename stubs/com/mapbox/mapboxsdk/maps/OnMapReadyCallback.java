// Stand-in for the Mapbox Maps SDK's OnMapReadyCallback.
package com.mapbox.mapboxsdk.maps;

import android.support.annotation.NonNull;

public interface OnMapReadyCallback {

    void onMapReady(@NonNull MapboxMap mapboxMap);
}
