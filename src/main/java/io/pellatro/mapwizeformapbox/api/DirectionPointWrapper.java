package io.pellatro.mapwizeformapbox.api;

/**
 * A start, end or waypoint of a direction.
 */
public class DirectionPointWrapper {
}
