package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import com.mapbox.geojson.Polygon;

import java.util.List;

/**
 * A place of a venue: its translations and the polygon it covers on the map.
 */
public class Place {

    private String id;
    private List<Translation> translations;
    private Polygon geometry;

    Place(String id, List<Translation> translations, Polygon geometry) {
        this.id = id;
        this.translations = translations;
        this.geometry = geometry;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public List<Translation> getTranslations() {
        return translations;
    }

    @NonNull
    public Polygon getGeometry() {
        return geometry;
    }
}
