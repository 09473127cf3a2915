/*
 * Serializable snapshot of a forwarding socket: a free-text status, one receiver endpoint, a list
 * of destination endpoints, a bandwidth double and an int lastLog. It is reached from UDPStream
 * through getSocket.
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;
import java.util.List;

public class UDPForwardableSocket implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;

    /**
     * Kept by reference and null until set; an empty list and null are distinct states.
     */
    private List<UDPDestination> destinations;

    /**
     * Uses the same UDPDestination type as the destinations, so it carries the same keep-alive and
     * redundancy options.
     */
    private UDPDestination receiver;

    private double currentBandwidth;

    private int lastLog;

    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }

    public void setDestinations(List<UDPDestination> destinations) {
        this.destinations = destinations;
    }
    public List<UDPDestination> getDestinations() {
        return destinations;
    }

    public void setReceiver(UDPDestination receiver) {
        this.receiver = receiver;
    }
    public UDPDestination getReceiver() {
        return receiver;
    }

    public void setCurrentBandwidth(double currentBandwidth) {
        this.currentBandwidth = currentBandwidth;
    }
    public double getCurrentBandwidth() {
        return currentBandwidth;
    }

    public void setLastLog(int lastLog) {
        this.lastLog = lastLog;
    }
    public int getLastLog() {
        return lastLog;
    }
}
