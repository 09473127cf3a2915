/*
 * Static checks against mock locations: a session blacklist flag, removal of the GPS and network
 * test providers, a per-fix mock check and a scan of installed apps for the mock-location
 * permission. DEBUG_ALLOW_MOCK_LOCATION turns removeMockTesting into a no-op and makes
 * isMockSettingsON return false, but does not affect the app scan.
 */
package com.briderex.android.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class MockLocationDisabler {
    /**
     * Once set by blacklist it stays true for the process, since nothing here resets it.
     */
    private static boolean BLACKLIST_SESSION = false;
    public static boolean DEBUG_ALLOW_MOCK_LOCATION = false;

    public static void blacklist() {
        BLACKLIST_SESSION = true;
    }

    public static void removeMockTesting(LocationManager mLocationManager) { // removing test providers to be safe
        if (DEBUG_ALLOW_MOCK_LOCATION) {
            return;
        }
        // Each removal has its own try, so a failure on the GPS provider, such as no test provider
        // by that name, still lets the network removal run.
        try {
            mLocationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }
        try {
            mLocationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {

        }
    }

    //mock location check
    public static boolean isMockSettingsON(Location location) {
        // The debug flag is checked before the blacklist, so it overrides a blacklisted session.
        if (DEBUG_ALLOW_MOCK_LOCATION) {
            return false;
        }
        if (MockLocationDisabler.BLACKLIST_SESSION) {
            return true;
        }
        return location.isFromMockProvider();
    }

    /**
     * Checks if there are any apps that have the permission  'ACCESS_MOCK_LOCATION' that could be doing
     * any damage to the accuracy of the coordinates returned to the app.
     *
     * @param context Context
     * @return boolean
     */
    public static boolean areThereMockPermissionApps(Context context) {
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                // Packages that request no permissions give null here and are skipped; packages no
                // longer found at lookup time are skipped through the catch.
                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        // The app's own package is excluded, so its own request for the permission
                        // does not trip the check.
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return count > 0;
    }
}
