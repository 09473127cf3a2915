package io.pellatro.mapwizeformapbox.api;

/**
 * One leg of a direction.
 */
public class Route {
}
