/*
 * Checks that the built app's package name, its own app_name string and a string merged in from
 * the appcompat library all resolve at runtime under Robolectric.
 */
package com.briderex.android.bonnbaskets;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    /** Robolectric reads the manifest and the resources that aapt linked with the AARs' own. */
    @Test
    public void linkedResourcesReachTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.briderex.android.bonnbaskets", app.getPackageName());
        assertEquals("Bonn Baskets", app.getString(R.string.app_name));
        // The appcompat string is looked up once by the library's R id and once by the app's R id;
        // equal texts show the library resource is reachable through the app's R class.
        assertEquals(app.getResources().getString(android.support.v7.appcompat.R.string.abc_action_bar_home_description),
                app.getString(R.string.abc_action_bar_home_description));
    }
}
