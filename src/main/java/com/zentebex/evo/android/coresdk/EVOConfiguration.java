/*
 * Plain mutable holder that EVO reads on each use. url, username and password build every request,
 * deviceId goes into the camera-list and connection queries, and the two flags gate which
 * multicast methods getSpectatorConnection may pick.
 */
package com.zentebex.evo.android.coresdk;

/**
 * Settings of one EVO instance: the orchestrator's base URL (e.g.
 * http://host:port/LTECamOrchestrator), its Basic-auth credentials, this device's id and the
 * multicast paths the device may use.
 */
public class EVOConfiguration {

    /**
     * Base URL to which EVO appends the REST path, adding a slash only when the URL lacks a
     * trailing one.
     */
    private String url;
    private String username;
    private String password;
    private String deviceId;
    /**
     * Both flags default to false, so a fresh configuration yields unicast only until one of them
     * is set.
     */
    private boolean enableWifiMulticast;
    private boolean enableEmbms;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isEnableWifiMulticast() {
        return enableWifiMulticast;
    }

    public void setEnableWifiMulticast(boolean enableWifiMulticast) {
        this.enableWifiMulticast = enableWifiMulticast;
    }

    public boolean isEnableEmbms() {
        return enableEmbms;
    }

    public void setEnableEmbms(boolean enableEmbms) {
        this.enableEmbms = enableEmbms;
    }
}
