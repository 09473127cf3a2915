package com.briderex.android.bonnbaskets;

/**
 * The build's constants, as the Android build would generate them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.briderex.android.bonnbaskets";
    public static final String VERSION_NAME = "1.0";
}
