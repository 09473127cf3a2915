// Stand-in for the Mapbox Maps SDK's LatLngBounds: the type that the indoor-map models hold.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
}
