/*
 * Holds the process-wide SDK settings: the Application, the API key and the three parts of the
 * server address. One of the two start overloads creates the single shared instance, and later
 * code reads it back through getInstance. start must run exactly once before any getInstance call.
 * Calling start a second time throws, and calling getInstance before start throws.
 */
package io.pellatro.mapwizeformapbox;

import android.annotation.SuppressLint;
import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class AccountManager {

    /**
     * The one shared instance. It keeps an Application, which lives as long as the process, so the
     * lint warning about a static field holding a context is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    static private AccountManager instance;

    private final Application application;

    private final String apiKey;
    private final String serverScheme;
    private final String serverHost;
    private final String serverApiPath;

    //region Constructors

    private AccountManager(Application application, String apiKey, String serverScheme, String serverHost, String serverApiPath) {
        this.application = application;
        this.apiKey = apiKey;

        // The three server parts fall back together. If any one of them is null, all three
        // defaults are used. For example, scheme "http" with a null host still gives the default
        // https address.
        if (serverScheme == null || serverHost == null || serverApiPath == null) {
            this.serverScheme = "https";
            this.serverHost = "api.pellatro.io";
            this.serverApiPath = "v1/";
        } else {
            this.serverScheme = serverScheme;
            this.serverHost = serverHost;
            this.serverApiPath = serverApiPath;
        }
    }

    //endregion

    //region Instantiation

    @NonNull
    public static AccountManager getInstance() {
        // This method fails instead of creating an instance lazily, because building one needs the
        // Application and key that only start receives.
        if (instance == null) {
            throw new IllegalStateException("Pellatro SDK is trying to get an AccountManager instance but it has not been initialized. Call the method AccountManager.start() in the onCreate() of your Application class");
        }
        return instance;
    }

    @NonNull
    public static AccountManager start(@NonNull Application application, @NonNull String apiKey) {
        // There is no reset path, so a second start throws even when it gets the same arguments.
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        // Passing nulls for all three server parts makes the constructor choose the default
        // address.
        instance = new AccountManager(application, apiKey, null, null, null);
        return instance;
    }

    @NonNull
    public static AccountManager start(@NonNull Application application, @NonNull String apiKey, @Nullable String serverScheme, @Nullable String serverHost, @Nullable String serverApiPath) {
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        instance = new AccountManager(application, apiKey, serverScheme, serverHost, serverApiPath);
        return instance;
    }

    //endregion

    //region Getters

    @NonNull
    public String getApiKey() {
        return apiKey;
    }

    @NonNull
    public Application getApplication() {
        return application;
    }

    //endregion

    @NonNull
    public String getServerApiPath() {
        return serverApiPath;
    }

    @NonNull
    public String getServerHost() {
        return serverHost;
    }

    @NonNull
    public String getServerScheme() {
        return serverScheme;
    }
}
