/*
 * Holds the result of a direction request: start and end points, total distance and travel time,
 * routes, a bounding box, optional waypoints and nested subdirections. It is created inside the
 * api package and never changes after construction. Each getter returns the stored object itself.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

public class Direction {

    private DirectionPointWrapper from;
    private DirectionPointWrapper to;
    private Double distance;
    private Double traveltime;
    private List<Route> routes;
    private LatLngBounds bounds;
    private List<DirectionPointWrapper> waypoints;
    /**
     * Each subdirection is itself a Direction, so a result can nest to any depth.
     */
    private List<Direction> subdirections;

    Direction(DirectionPointWrapper from, DirectionPointWrapper to, Double distance, Double traveltime, List<Route> routes, LatLngBounds bounds, List<DirectionPointWrapper> waypoints, List<Direction> subdirections) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.traveltime = traveltime;
        this.routes = routes;
        this.bounds = bounds;
        this.waypoints = waypoints;
        this.subdirections = subdirections;
    }

    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    @NonNull
    public Double getDistance() {
        return distance;
    }

    @NonNull
    public DirectionPointWrapper getFrom() {
        return from;
    }

    @NonNull
    public List<Route> getRoutes() {
        return routes;
    }

    @NonNull
    public List<Direction> getSubdirections() {
        return subdirections;
    }

    @NonNull
    public DirectionPointWrapper getTo() {
        return to;
    }

    @NonNull
    public Double getTraveltime() {
        return traveltime;
    }

    /**
     * The waypoints list may be null, so callers must check it before use.
     */
    @Nullable
    public List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints the nested subdirections recursively, so the text grows with the depth and length
        // of the direction.
        return "Direction{" +
                "from=" + from +
                ", to=" + to +
                ", distance=" + distance +
                ", traveltime=" + traveltime +
                ", routes=" + routes +
                ", bounds=" + bounds +
                ", waypoints=" + waypoints +
                ", subdirections=" + subdirections +
                '}';
    }
}
