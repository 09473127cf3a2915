/*
 * Keeps named orchestrator configurations in a HashMap keyed by profile name and notifies
 * registered ChangeListeners when merge changes them. The logger and the listener list are marked
 * JsonIgnore, so Jackson serialization covers the map and foo through their getters and setters.
 * addOrchestratorConfig and removeOrchestratorConfig change the map without notifying anyone.
 * addChangeListener calls a newly registered listener at once so it can build from the current
 * state.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class OrchestratorConfigurationProvider
{
    @JsonIgnore
    SmlLogger smlLogger;
    @JsonIgnore
    Vector<ChangeListener> changeListeners;

    /**
     * For each name in other, a missing entry receives other's config object itself. An existing
     * entry instead has its url, credentials and flags copied in through update, which leaves
     * dirty and unauthorized untouched. Names found only here are kept. Listeners are notified
     * once at the end.
     */
    public void merge(OrchestratorConfigurationProvider other) {
        for (String key : other.orchestrators.keySet()) {
            OrchestratorConfig myConfig = orchestrators.get(key);
            OrchestratorConfig otherConfig = other.orchestrators.get(key);
            if (myConfig == null)
            {
                orchestrators.put(key, otherConfig);
            } else {
                myConfig.update(otherConfig);
            }
        }
        informOrchestratorListChanged();
    }

    public interface ChangeListener {
        void onOrchestratorListChanged();
    }

    public int foo;

    public int getFoo() {
        return foo;
    }

    public void setFoo(int foo) {
        this.foo = foo;
    }

    /**
     * dirty is set by setUsername, setPassword and callers, and cleared only through setDirty.
     * unauthorized is cleared by resetRuntimeContextInfo.
     */
    public static class OrchestratorConfig {

        public String url;
        public String username;
        public String password;
        boolean isWifiMulticast;
        boolean isEmbms;
        public boolean unauthorized;
        public boolean dirty;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Trailing whitespace is trimmed, so "user  " is stored as "user". A null becomes the
         * empty string, which valid() treats as missing. dirty is set even when the value does not
         * change.
         */
        public void setUsername(String new_username) {
            dirty = true;
            if (new_username == null)
                username = "";
            else
                username = new_username.replaceAll("\\s+$","");
        }

        public void resetRuntimeContextInfo() {
            unauthorized = false;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.dirty = true;
            this.password = password;
        }

        public boolean isWifiMulticast() {
            return isWifiMulticast;
        }

        public void setWifiMulticast(boolean wifiMulticast) {
            isWifiMulticast = wifiMulticast;
        }

        public boolean isEmbms() {
            return isEmbms;
        }

        public void setEmbms(boolean embms) {
            isEmbms = embms;
        }

        public boolean isUnauthorized() {
            return unauthorized;
        }

        public void setUnauthorized(boolean unauthorized) {
            this.unauthorized = unauthorized;
        }

        public boolean isDirty() {return dirty;}
        public void setDirty(boolean dirty) {this.dirty = dirty; }
        /**
         * Every check runs without an early return, so the log line is written on every call. It
         * shows the password only as "***" or "null". An unauthorized config, or a null or empty
         * username or password, gives false.
         */
        public boolean valid() {
            boolean retval = true;
            if (unauthorized) {
                retval = false;
            }
            if ((password == null) || (password.contentEquals("")))
                retval = false;
            if ((username == null) || (username.contentEquals("")))
                retval = false;

            SmlLogger.d(OrchestratorConfigurationProvider.TAG,
                    "unauthorized:" + unauthorized + " password:" + (password == null ? "null" : "***") + " username:" + username);

            return retval;
        }

        /**
         * Assigns the fields directly instead of using the setters, so dirty is not set and
         * unauthorized is not copied.
         */
        public void update(OrchestratorConfig other) {
            url = other.url;
            username = other.username;
            password = other.password;
            isWifiMulticast = other.isWifiMulticast;
            isEmbms = other.isEmbms;
        }

        /**
         * Always false while this config is dirty; other's dirty flag is ignored. An unset url,
         * username or password equals only an unset one.
         */
        public boolean contentEquals(OrchestratorConfig other) {
            boolean retval = true;
            if (!TextUtils.equals(url, other.getUrl())) {
                retval = false;
            }
            if (!TextUtils.equals(username, other.getUsername())) {
                retval = false;
            }
            if (!TextUtils.equals(password, other.getPassword())) {
                retval = false;
            }
            if (dirty) {
                retval = false;
            }
            if (isWifiMulticast != other.isWifiMulticast) {
                retval = false;
            }
            if (isEmbms != other.isEmbms) {
                retval = false;
            }
            return retval;
        }
    }

    private static final String TAG = "OrchestratorConfigurationProvider";
    HashMap<String, OrchestratorConfig> orchestrators;
    public HashMap<String, OrchestratorConfig> getOrchestrators() {
        return orchestrators;
    }

    public void setOrchestrators(HashMap<String, OrchestratorConfig> orchestrators) {

        this.orchestrators = orchestrators;
    }

    /**
     * The listener Vector starts with room for 10, and the map starts empty.
     */
    public OrchestratorConfigurationProvider() {
        smlLogger = new SmlLogger();
        changeListeners = new Vector<ChangeListener>(10);
        orchestrators = new HashMap<String,OrchestratorConfig>();
    }

    /**
     * Listeners are called in registration order, on the caller's thread.
     */
    private void informOrchestratorListChanged() {
        for (ChangeListener listener : changeListeners) {
            listener.onOrchestratorListChanged();
        }
    }
    /**
     * Appends the names in HashMap order to the caller's list without clearing it first.
     */
    public void addKeys(ArrayList<String> keys) {
        keys.addAll(orchestrators.keySet());
    }

    /**
     * An existing name is logged and then replaced by a fresh config whose url, username and
     * password are null, and whose flags are false.
     */
    public OrchestratorConfig addOrchestratorConfig(String name)
    {
        OrchestratorConfig check = orchestrators.get(name);

        if (check != null) {
            SmlLogger.e(TAG, "Orchestrator config:" + name + " already exists");
        }
        OrchestratorConfig oc = new OrchestratorConfig();
        orchestrators.put(name, oc);
        return oc;
    }
    public OrchestratorConfig findOrchestratorConfig(String name) {
        return orchestrators.get(name);
    }
    /**
     * OrchestratorConfig does not override equals, so only the entry holding this exact instance
     * is removed.
     */
    public void removeOrchestratorConfig(OrchestratorConfig oc)
    {
        // The map is keyed by name, so remove the entry holding this config
        orchestrators.values().remove(oc);
    }

    public void onDestroy(final Context context) {
    }

    /**
     * A listener that is already registered is ignored. A new one is called at once, before this
     * method returns.
     */
    void addChangeListener(ChangeListener listener) {
        if (changeListeners.indexOf(listener) < 0) {
            changeListeners.add(listener);
            listener.onOrchestratorListChanged();
        }
    }

    void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }
}
