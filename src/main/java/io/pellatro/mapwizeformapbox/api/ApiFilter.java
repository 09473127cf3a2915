/*
 * Holds an immutable set of optional query criteria for API requests, built through the nested
 * Builder and applied to an OkHttp URL builder. Each criterion that is not null becomes one query
 * parameter, and each null criterion is left out of the URL. The Builder setters accept null to
 * clear a criterion. build copies the Builder's current values, so one Builder can produce several
 * filters.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.HttpUrl;

public class ApiFilter {

    /**
     * A null value in any of these fields means the request has no constraint on that property.
     */
    private final String alias;
    private final Double floor;
    private final Double latitudeMax;
    private final Double latitudeMin;
    private final Double longitudeMax;
    private final Double longitudeMin;
    private final String name;
    private final String organizationId;
    private final String universeId;
    private final String venueId;
    private final Boolean visible;

    private ApiFilter(String venueId, String universeId, Boolean visible, String alias, String name, Double floor, String organizationId, Double latitudeMin, Double latitudeMax, Double longitudeMin, Double longitudeMax) {
        this.venueId = venueId;
        this.universeId = universeId;
        this.visible = visible;
        this.alias = alias;
        this.name = name;
        this.floor = floor;
        this.organizationId = organizationId;
        this.latitudeMin = latitudeMin;
        this.latitudeMax = latitudeMax;
        this.longitudeMin = longitudeMin;
        this.longitudeMax = longitudeMax;
    }

    /**
     * Produces the lowercase literal text the query string carries for a boolean.
     */
    private String formatBoolean(boolean bool) {
        return (bool) ? "true" : "false";
    }

    /**
     * Appends each set criterion to the given builder in the fixed order below and returns the
     * same builder for chaining. For example, venueId "v1", visible true and floor 2.0 give
     * venueId=v1&isVisible=true&floor=2.0, because Double.toString always writes a decimal part.
     */
    HttpUrl.Builder addQueryParameters(HttpUrl.Builder urlBuilder) {
        if (venueId != null) {
            urlBuilder.addQueryParameter("venueId", venueId);
        }
        if (universeId != null) {
            urlBuilder.addQueryParameter("universeId", universeId);
        }
        if (visible != null) {
            // The query key is "isVisible" even though the field is named visible. The Boolean is
            // unboxed here, which is only reached when it is not null.
            urlBuilder.addQueryParameter("isVisible", formatBoolean(visible));
        }
        if (alias != null) {
            urlBuilder.addQueryParameter("alias", alias);
        }
        if (name != null) {
            urlBuilder.addQueryParameter("name", name);
        }
        if (floor != null) {
            urlBuilder.addQueryParameter("floor", floor.toString());
        }
        if (organizationId != null) {
            urlBuilder.addQueryParameter("organizationId", organizationId);
        }
        // Each of the four bounding-box limits is sent on its own, so a filter can set any subset
        // of them, such as only a minimum latitude.
        if (latitudeMin != null) {
            urlBuilder.addQueryParameter("latitudeMin", latitudeMin.toString());
        }
        if (latitudeMax != null) {
            urlBuilder.addQueryParameter("latitudeMax", latitudeMax.toString());
        }
        if (longitudeMin != null) {
            urlBuilder.addQueryParameter("longitudeMin", longitudeMin.toString());
        }
        if (longitudeMax != null) {
            urlBuilder.addQueryParameter("longitudeMax", longitudeMax.toString());
        }
        return urlBuilder;
    }

    @Nullable
    public String getAlias() {
        return alias;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @Nullable
    public Double getLatitudeMax() {
        return latitudeMax;
    }

    @Nullable
    public Double getLatitudeMin() {
        return latitudeMin;
    }

    @Nullable
    public Double getLongitudeMax() {
        return longitudeMax;
    }

    @Nullable
    public Double getLongitudeMin() {
        return longitudeMin;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getOrganizationId() {
        return organizationId;
    }

    @Nullable
    public String getUniverseId() {
        return universeId;
    }

    @Nullable
    public String getVenueId() {
        return venueId;
    }

    @Nullable
    public Boolean getVisible() {
        return visible;
    }

    /**
     * A fluent builder whose fields all start as null. Each setter overwrites the previous value
     * and returns the same builder.
     */
    public static class Builder {

        private String alias;
        private Double floor;
        private Double latitudeMax;
        private Double latitudeMin;
        private Double longitudeMax;
        private Double longitudeMin;
        private String name;
        private String organizationId;
        private String universeId;
        private String venueId;
        private Boolean visible;

        @NonNull
        public Builder alias(@Nullable String alias) {
            this.alias = alias;
            return this;
        }

        @NonNull
        public ApiFilter build() {
            // The arguments follow the private constructor's order, which differs from the field
            // declaration order. Swapping two values of the same type, such as the latitude
            // limits, would compile but mix them up silently.
            return new ApiFilter(venueId, universeId, visible, alias, name, floor, organizationId, latitudeMin, latitudeMax, longitudeMin, longitudeMax);
        }

        @NonNull
        public Builder floor(@Nullable Double floor) {
            this.floor = floor;
            return this;
        }

        /**
         * This setter feeds the visible field, which is sent as the "isVisible" query parameter.
         */
        @NonNull
        public Builder isVisible(@Nullable Boolean visible) {
            this.visible = visible;
            return this;
        }

        @NonNull
        public Builder latitudeMax(@Nullable Double latitudeMax) {
            this.latitudeMax = latitudeMax;
            return this;
        }

        @NonNull
        public Builder latitudeMin(@Nullable Double latitudeMin) {
            this.latitudeMin = latitudeMin;
            return this;
        }

        @NonNull
        public Builder longitudeMax(@Nullable Double longitudeMax) {
            this.longitudeMax = longitudeMax;
            return this;
        }

        @NonNull
        public Builder longitudeMin(@Nullable Double longitudeMin) {
            this.longitudeMin = longitudeMin;
            return this;
        }

        @NonNull
        public Builder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public Builder organizationId(@Nullable String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        @NonNull
        public Builder universeId(@Nullable String universeId) {
            this.universeId = universeId;
            return this;
        }

        @NonNull
        public Builder venueId(@Nullable String venueId) {
            this.venueId = venueId;
            return this;
        }
    }
}
