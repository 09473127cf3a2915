package com.galtenex.msp;

/**
 * Cache control directive of a received file.
 */
public enum ECacheControlDirective {
}
