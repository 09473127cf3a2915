/*
 * Immutable pair of flags the plugin reads, made through a Builder whose chained setters both
 * default to true, so a bare build() turns on the user position control and the compass.
 */
package io.pellatro.mapwizeformapbox.map;

import android.content.Context;

/**
 * Which of the plugin's own controls show on the map: the user position button and the compass.
 */
public class UISettings {

    final boolean userPositionControl;
    /**
     * Package-private so the plugin reads it directly and passes it to the Mapbox compass setting.
     */
    final boolean compassEnabled;

    private UISettings(boolean userPositionControl, boolean compassEnabled) {
        this.userPositionControl = userPositionControl;
        this.compassEnabled = compassEnabled;
    }

    public static class Builder {

        private boolean userPositionControl = true;
        private boolean compassEnabled = true;

        public Builder(Context context) {
        }

        public Builder showUserPositionControl(boolean show) {
            userPositionControl = show;
            return this;
        }

        public Builder pellatroCompassEnabled(boolean enabled) {
            compassEnabled = enabled;
            return this;
        }

        public UISettings build() {
            return new UISettings(userPositionControl, compassEnabled);
        }
    }
}
