// Stand-in for io.indoorlocation.core's IndoorLocation, which no registry serves: a Location with a floor.
package io.indoorlocation.core;

import android.location.Location;

public class IndoorLocation extends Location {
    private final Double floor;

    /**
     * @param floor the floor, or null when unknown
     */
    public IndoorLocation(Location location, Double floor) {
        super(location);
        this.floor = floor;
    }

    public Double getFloor() {
        return floor;
    }
}
