package com.zentebex.evo.android.coresdk;

/**
 * How a ConnectionHandle receives its stream: unicast from the orchestrator, Wi-Fi multicast
 * (camera wifiMulticastAddress, stream wifiPort) or eMBMS (camera multicastAddress, stream
 * embmsPort after the camera's TMGI is activated).
 */
public enum ConnectionMethod {
    UNICAST, WIFI_MULTICAST, EMBMS
}
