/*
 * Runs the demo app's activities in Robolectric: the login, loading and player screens, the
 * credential retry screen and a few lifecycle cases. Tests reach app-wide state through the
 * ApplicationState singleton. The first call passes the application and later calls pass null to
 * read the existing instance. tearDown destroys that instance when one exists, so each test starts
 * without the previous profile or fragment state. Navigation is checked through the intent of the
 * next started activity. The exception is the loading screen, which is built from the captured
 * intent and advanced three seconds on the main looper.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The demo app's own start: login, then the loading screen, then the player.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLoginTest {

    @After
    public void tearDown() {
        // instance(null) is called only after isExisting confirms there is an instance to read.
        if (ApplicationState.isExisting()) {
            ApplicationState.instance(null).onDestroy();
        }
    }

    @Test
    public void loginOpensTheLoadingScreenAndThenThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        // Creates Robolectric's public Downloads directory before the login activity runs,
        // alongside the storage permissions granted above.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.input_email)).setText("fan");
        ((TextView) login.findViewById(R.id.input_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();

        // A single click starts the loading screen and stores the user in shared preferences. It
        // also fills the basket profile with the default orchestrator URL resource and points the
        // multi-view configuration at that profile.
        Intent loading = shadowOf(login).getNextStartedActivity();
        assertEquals(LoadingScreenActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("fan", app.getSharedPreferences(LoginActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("username", null));
        OrchestratorConfigurationProvider.OrchestratorConfig profile = ApplicationState.instance(null)
                .getOrchestratorConfigurationProvider().findOrchestratorConfig("basket");
        assertEquals(app.getString(R.string.provisioning_service_default_orchestrator_url), profile.getUrl());
        assertEquals("basket", ApplicationState.instance(null).getFragmentConfiguration("MainActivity_MultiView").getEvoProfile());

        // The loading screen is built from the captured intent, as a real launch would do. Three
        // seconds of main-looper time let its delayed step start MainActivity.
        LoadingScreenActivity splash = Robolectric.buildActivity(LoadingScreenActivity.class, loading).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** The profile takes the credentials typed at login, and new ones typed when the orchestrator refuses them. */
    @Test
    public void theProfileKeepsTheCredentialsTheUserTypes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.input_email)).setText("fan");
        ((TextView) login.findViewById(R.id.input_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        OrchestratorConfigurationProvider.OrchestratorConfig profile = ApplicationState.instance(null)
                .getOrchestratorConfigurationProvider().findOrchestratorConfig("basket");
        assertEquals("fan", profile.getUsername());
        assertEquals("secret", profile.getPassword());

        // Marking the last failure as unauthorized puts OrchestratorLogin in the state it shows
        // after a refused login. The retry click must then change the same profile object, which
        // is checked through the reference kept above.
        ApplicationState.instance(null).getFragmentState("MainActivity_MultiView").last_failure_reason =
                SlotContainer.SlotEntityEventListener.Reason.unauthorized;
        OrchestratorLogin retry = Robolectric.buildActivity(OrchestratorLogin.class).setup().get();
        ((TextView) retry.findViewById(R.id.orchestrator_login_username_id)).setText("fan2");
        ((TextView) retry.findViewById(R.id.orchestrator_login_pasword_id)).setText("secret2");
        retry.findViewById(R.id.orchestrator_login_button_id).performClick();
        assertEquals("fan2", profile.getUsername());
        assertEquals("secret2", profile.getPassword());
    }

    /** Back on the player before the permissions are granted asks for a second back. */
    @Test
    public void backBeforeThePermissionsAreGrantedAsksForASecondBack() {
        // Creates the singleton with the application before MainActivity needs it. No permissions
        // are granted in this test, which gives the pre-permission state the Javadoc describes.
        ApplicationState.instance(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
    }

    /** A network change before the player has a configuration is still reported. */
    @Test
    public void aNetworkChangeBeforeThePlayerIsConfiguredIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationState.instance(app);
        // A connectivity broadcast is sent with no player configuration in place. The loop idles
        // the main looper in 50 ms steps for up to five seconds until a toast that mentions online
        // appears. String.valueOf turns a missing toast into the text "null", so contains never
        // runs on null.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains("online"); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("You are online via LTE !!", ShadowToast.getTextOfLatestToast());
    }

    /** A configuration download that fails after the player was closed is dropped without a crash. */
    @Test
    public void aConfigDownloadThatFailsAfterThePlayerClosedIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        ApplicationState.instance(app);
        ActivityController<MainActivity> player = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("application_mode_requested", "application_mode_expert")).setup();
        ((EditText) player.get().findViewById(R.id.provisioning_service_url)).setText("http://127.0.0.1:1/config.json");
        player.get().findViewById(R.id.provisioning_service_button_id).performClick();
        // The activity is destroyed right after the click, so the failure arrives after the player
        // is gone. The loop then idles the main looper for about two seconds, and the test passes
        // as long as nothing throws.
        player.pause().stop().destroy();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
