/*
 * Static helpers that ask ConnectivityManager for the active network on every call, plus two
 * static flags that callers set and read to remember the last seen Wi-Fi and LTE state. The
 * queries never update the flags.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Queries the active network, and keeps which link (Wi-Fi or mobile/LTE) the app last saw, for
 * EVOProvider's choice of multicast paths.
 */
public class Connectivity {

    /**
     * Process-wide statics with no volatile or locking, changed only through the setters.
     */
    private static boolean isWifiConnected;
    private static boolean isLTEConnected;

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and an absent active network both give null, which every query below
        // treats as disconnected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // A connected mobile network fails the type check, returning false here and true in
        // isConnectedMobile.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Type and subtype of the active network, e.g. "WIFI" or "MOBILE/LTE", for the log.
     */
    public static String isConnectedWith(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // For example, Wi-Fi has an empty subtype and yields "WIFI", while LTE data yields
        // "MOBILE/LTE".
        return info.getTypeName() + (info.getSubtypeName() == null || info.getSubtypeName().isEmpty() ? "" : "/" + info.getSubtypeName());
    }

    public static boolean isIsWifiConnected() {
        return isWifiConnected;
    }

    public static void setIsWifiConnected(boolean isWifiConnected) {
        Connectivity.isWifiConnected = isWifiConnected;
    }

    public static boolean isIsLTEConnected() {
        return isLTEConnected;
    }

    public static void setIsLTEConnected(boolean isLTEConnected) {
        Connectivity.isLTEConnected = isLTEConnected;
    }
}
