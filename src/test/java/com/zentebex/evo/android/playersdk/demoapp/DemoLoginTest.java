package com.zentebex.evo.android.playersdk.demoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The demo app's own start: login, then the loading screen, then the player.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLoginTest {

    @After
    public void tearDown() {
        ApplicationState.instance(null).onDestroy();
    }

    @Test
    public void loginOpensTheLoadingScreenAndThenThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.input_email)).setText("fan");
        ((TextView) login.findViewById(R.id.input_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();

        Intent loading = shadowOf(login).getNextStartedActivity();
        assertEquals(LoadingScreenActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("fan", app.getSharedPreferences(LoginActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("username", null));
        OrchestratorConfigurationProvider.OrchestratorConfig profile = ApplicationState.instance(null)
                .getOrchestratorConfigurationProvider().findOrchestratorConfig("basket");
        assertEquals(app.getString(R.string.provisioning_service_default_orchestrator_url), profile.getUrl());
        assertEquals("basket", ApplicationState.instance(null).getFragmentConfiguration("MainActivity_MultiView").getEvoProfile());

        LoadingScreenActivity splash = Robolectric.buildActivity(LoadingScreenActivity.class, loading).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
