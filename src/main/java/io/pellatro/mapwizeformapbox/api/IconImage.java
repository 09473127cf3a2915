/*
 * Pairs an icon's URL with its raw image bytes. getImageByte returns the stored array itself, so
 * any change a caller makes to it also changes this object.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import java.util.Arrays;

public class IconImage {

    private byte[] imageByte;
    private String url;

    IconImage(@NonNull String url, @NonNull byte[] imageBytes) {
        this.url = url;
        this.imageByte = imageBytes;
    }

    @NonNull
    public byte[] getImageByte() {
        return imageByte;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Override
    @NonNull
    public String toString() {
        // Arrays.toString lists every byte, so the output length grows with the image size.
        return "IconImage{" +
                "url='" + url + '\'' +
                ", imageByte=" + Arrays.toString(imageByte) +
                '}';
    }
}
