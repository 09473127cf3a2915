// Stand-in for the Crashlytics kit of Fabric, which no registry serves.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
