package io.pellatro.mapwizeformapbox.api;

/**
 * The style sheet a layer is drawn with, set on it after loading.
 */
public class StyleSheet {
}
