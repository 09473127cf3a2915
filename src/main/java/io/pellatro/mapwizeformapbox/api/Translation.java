/*
 * Holds one language's title and optional subtitle of a place, set once through the
 * package-private constructor; getSubtitle gives null when the API sent no subtitle.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Title and subtitle of a place in one language.
 */
public class Translation {

    private String title;
    private String subtitle;

    Translation(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getSubtitle() {
        return subtitle;
    }
}
