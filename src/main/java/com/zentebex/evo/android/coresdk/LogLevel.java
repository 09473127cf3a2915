package com.zentebex.evo.android.coresdk;

/**
 * How much the SDK writes to the Android log; each level includes the ones above it.
 */
public enum LogLevel {
    NONE, ERROR, INFO, DEBUG
}
