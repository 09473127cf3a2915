package com.briderex.android.bonnbaskets;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import io.pellatro.mapwizeformapbox.AccountManager;

/**
 * Robolectric's application in tests in place of AppSettings: every test gets a new application in the same class
 * loader, so after each test the process-wide AccountManager is cleared for the next application's start.
 */
public class TestAppSettings extends AppSettings implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            Field instance = AccountManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
