package io.pellatro.mapwizeformapbox.map;

/**
 * Options the plugin starts the map with.
 */
public class MapOptions {

    private MapOptions() {
    }

    public static class Builder {

        public MapOptions build() {
            return new MapOptions();
        }
    }
}
