/*
 * Describes a connector place on a venue floor, such as stairs, an elevator, a ramp or an
 * escalator, and is created inside the api package. The coordinates are stored as text joined by a
 * ",,,," separator and parsed back into a LatLng when read. The constructor fills in a default
 * icon address when the given icon URL is the literal text "null". equals and hashCode are both
 * based on the same six data fields.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class ConnectorPlace {

    private String id;
    private String venueId;
    /**
     * Holds the coordinates as "latitude,,,,longitude" text. It stays null when the constructor
     * gets no coordinates.
     */
    private String coordinates;
    private Double floor;
    private String iconUrl;
    private String type;

    /**
     * These are fixed icon addresses, one per known connector type, and they are the same for
     * every instance.
     */
    private final String elevatorIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/elevator.png";
    private final String escalatorIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/escalator.png";
    private final String stairsIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/stairs.png";
    private final String rampIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/ramp.png";

    ConnectorPlace(String id, String venueId, LatLng coordinates, Double floor, String iconUrl, String type) {
        this.id = id;
        this.venueId = venueId;
        if (coordinates != null) {
            // For example, latitude 48.85 and longitude 2.35 are stored as "48.85,,,,2.35".
            this.coordinates = coordinates.getLatitude() + ",,,," + coordinates.getLongitude();
        }
        this.floor = floor;
        this.iconUrl = iconUrl;
        this.type = type;

        // Add default connector icon url
        if (this.iconUrl.equals("null")) {
            // The check compares against the literal text "null", so iconUrl must not be null
            // here, and type must not be null for the switch. A type other than the four listed
            // keeps "null" as its icon URL.
            switch (type) {
                case "STAIRS" :
                    this.iconUrl = stairsIconUrl;
                    break;
                case "ELEVATOR" :
                    this.iconUrl = elevatorIconUrl;
                    break;
                case "RAMP" :
                    this.iconUrl = rampIconUrl;
                    break;
                case "ESCALATOR":
                    this.iconUrl = escalatorIconUrl;
                    break;
            }
        }
    }

    /**
     * Compares the six data fields with null-safe checks. Coordinates are compared as text, so two
     * places match only when their latitude and longitude print identically.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectorPlace that = (ConnectorPlace) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (venueId != null ? !venueId.equals(that.venueId) : that.venueId != null) return false;
        if (coordinates != null ? !coordinates.equals(that.coordinates) : that.coordinates != null)
            return false;
        if (floor != null ? !floor.equals(that.floor) : that.floor != null) return false;
        if (iconUrl != null ? !iconUrl.equals(that.iconUrl) : that.iconUrl != null) return false;
        return type != null ? type.equals(that.type) : that.type == null;
    }

    @NonNull
    public LatLng getCoordinates() {
        // Reverses the constructor's encoding: "48.85,,,,2.35" splits into ["48.85", "2.35"],
        // which become latitude 48.85 and longitude 2.35. This requires that the place was built
        // with coordinates.
        String[] coordinatesArray = coordinates.split(",,,,");
        return new LatLng(Double.parseDouble(coordinatesArray[0]), Double.parseDouble(coordinatesArray[1]));
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    /**
     * Combines the same fields as equals, using multiplier 31 and 0 for null, so places that are
     * equal always share a hash code.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (venueId != null ? venueId.hashCode() : 0);
        result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
        result = 31 * result + (floor != null ? floor.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        return "ConnectorPlace{" +
                "id='" + id + '\'' +
                ", venueId='" + venueId + '\'' +
                ", coordinates=" + coordinates +
                ", floor=" + floor +
                ", iconUrl='" + iconUrl + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
