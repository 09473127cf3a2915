package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.Nullable;

import io.pellatro.mapwizeformapbox.api.Place;

/**
 * A tap on the map: on a place (PLACE_CLICK) or on the map outside any place (MAP_CLICK).
 */
public class ClickEvent {

    public static final int MAP_CLICK = 0;
    public static final int PLACE_CLICK = 1;

    private final int eventType;
    private final Place place;

    ClickEvent(int eventType, @Nullable Place place) {
        this.eventType = eventType;
        this.place = place;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * The place that was tapped, or null for a MAP_CLICK.
     */
    @Nullable
    public Place getPlace() {
        return place;
    }
}
