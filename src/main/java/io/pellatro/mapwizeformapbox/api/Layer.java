/*
 * Describes one map layer of a venue: its tile source, floor, order, publication flag, universes,
 * features, bounds and outline geometry. It is created inside the api package. Only the style
 * sheet can change after construction, through setStyleSheet, so getStyleSheet returns null until
 * that is called. The geometry is kept as raw text and parsed again on every getGeometry call.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONException;

public class Layer {

    private String features;
    /**
     * Holds the raw geometry text, which is only parsed when getGeometry is called.
     */
    private String geometry;
    private String id;
    private String name;
    private String styleSheetId;
    private LatLngBounds bounds;
    private Double floor;
    private Integer order;
    private Integer tilesMaxZoom;
    private Boolean published;
    private String tilesUrlTemplate;
    private List<Universe> universes;
    private String type;
    private String venueId;

    /**
     * The constructor does not set this field, so it stays null until setStyleSheet is called.
     */
    private StyleSheet styleSheet;

    Layer(String id, String name, Double floor, String type, String tilesUrlTemplate, String venueId, Integer tilesMaxZoom, Boolean published, List<Universe> universes, String features, String styleSheetId, Integer order, String geometry, LatLngBounds bounds) {
        this.id = id;
        this.name = name;
        this.floor = floor;
        this.type = type;
        this.tilesUrlTemplate = tilesUrlTemplate;
        this.venueId = venueId;
        this.tilesMaxZoom = tilesMaxZoom;
        this.published = published;
        this.universes = universes;
        this.features = features;
        this.styleSheetId = styleSheetId;
        this.order = order;
        this.geometry = geometry;
        this.bounds = bounds;
    }

    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    @NonNull
    public String getFeatures() {
        return features;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * Parses the stored text with ApiParser.parseGeometry and casts the result to Polygon on every
     * call. A JSONException gives null instead of being thrown, so callers must handle a null
     * result.
     */
    @Nullable
    public Polygon getGeometry() {
        try {
            return (Polygon) ApiParser.parseGeometry(geometry);
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Integer getOrder() {
        return order;
    }

    @NonNull
    public Boolean getPublished() {
        return published;
    }

    @Nullable
    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    @Nullable
    public String getStyleSheetId() {
        return styleSheetId;
    }

    @Nullable
    public Integer getTilesMaxZoom() {
        return tilesMaxZoom;
    }

    @Nullable
    public String getTilesUrlTemplate() {
        return tilesUrlTemplate;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public List<Universe> getUniverses() {
        return universes;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    /**
     * Attaches the style sheet after construction. A later call replaces the earlier value.
     */
    public void setStyleSheet(@NonNull StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }

    @Override
    @NonNull
    public String toString() {
        // Leaves out features, geometry, style sheet, bounds, order and style sheet id, so two
        // layers that differ only in those fields print the same.
        return "Layer{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", tilesUrlTemplate='" + tilesUrlTemplate + '\'' +
                ", venueId='" + venueId + '\'' +
                ", tilesMaxZoom=" + tilesMaxZoom +
                ", isPublished=" + published +
                ", universes=" + getUniverses() +
                '}';
    }
}
