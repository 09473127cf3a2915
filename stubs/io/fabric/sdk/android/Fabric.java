// Stand-in for Fabric's SDK entry point (io.fabric.sdk.android), which no registry serves.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Starts the given kits once per process; the first call wins.
 */
public class Fabric {
    private static Fabric singleton;

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "Initialised with " + Arrays.toString(kits));
        }
        return singleton;
    }
}
