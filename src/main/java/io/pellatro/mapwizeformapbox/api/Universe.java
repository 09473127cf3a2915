package io.pellatro.mapwizeformapbox.api;

/**
 * A universe of a venue, one view of its layers. Layers list the universes they belong to.
 */
public class Universe {
}
