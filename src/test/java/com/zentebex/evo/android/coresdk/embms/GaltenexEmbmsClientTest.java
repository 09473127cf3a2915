/*
 * Checks that the eMBMS client opens and then closes a streaming service for a TMGI through
 * MspServerService running in the same process. The setup registers the service with Robolectric's
 * package manager under the START intent filter. It then maps a bindService call for that
 * component to the service's own binder, so the client's bind reaches the real service engine. The
 * test reads the engine's open services to see each call's effect.
 */
package com.zentebex.evo.android.coresdk.embms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galtenex.embmsserver.MspServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GaltenexEmbmsClientTest {

    private ServiceController<MspServerService> msp;

    /** The MSP server app's service answers the START action, as it would on a device. */
    @Before
    public void startMspServer() {
        Application app = RuntimeEnvironment.getApplication();
        msp = Robolectric.buildService(MspServerService.class).create();
        ComponentName name = new ComponentName("com.galtenex.embmsserver", MspServerService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.galtenex.embmsserver.START"));
        Intent intent = new Intent().setComponent(name);
        // This mapping is what hands msp's binder to a bindService call for this component. The
        // intent carries only the component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, msp.get().onBind(intent));
    }

    @After
    public void stopMspServer() {
        msp.destroy();
    }

    @Test
    public void opensAndClosesTheStreamingServiceOfATmgi() throws Exception {
        GaltenexEmbmsClient client = new GaltenexEmbmsClient(RuntimeEnvironment.getApplication());
        assertTrue(client.initializeEmbms());
        // Idling the main looper runs the pending connection callback, so the client is bound
        // before activateTMGI is called.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(client.activateTMGI(1234));
        // The engine keys each open service by the TMGI as a decimal string, so TMGI 1234 appears
        // as the key "1234" with the value 1234L.
        assertEquals(Collections.singletonMap("1234", 1234L), msp.get().getEngine().getOpenServices());

        assertTrue(client.deactivateTMGI(1234));
        assertTrue(msp.get().getEngine().getOpenServices().isEmpty());
    }
}
