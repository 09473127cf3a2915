/*
 * Serializable description of one UDP endpoint plus per-endpoint delivery options. It appears as
 * UDPForwardableSocket's receiver, as entries in its destinations list, and as a VLCStream's
 * target. Every setter stores its value unchecked.
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

public class UDPDestination implements Serializable {

    private static final long serialVersionUID = 1L;

    private String host;

    /**
     * Both ports default to 0; setters accept any int with no 0 to 65535 range check.
     */
    private int port;

    private String comment;

    private String token;

    private boolean needsKeepAlive;

    /**
     * The flag and the factor are independent fields, so a factor may be set while redundancy is
     * off.
     */
    private boolean useRedundancy;

    /**
     * Double defaulting to 0.0 until setRedundancyFactor runs.
     */
    private double redundancyFactor;

    private int rtcpPort;


    public void setHost(String host) {
        this.host = host;
    }
    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }
    public int getPort() {
        return port;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
    public String getComment() {
        return comment;
    }

    public void setToken(String token) {
        this.token = token;
    }
    public String getToken() {
        return token;
    }

    public void setNeedsKeepAlive(boolean needed) {
        this.needsKeepAlive = needed;
    }
    public boolean getNeedsKeepAlive() {
        return needsKeepAlive;
    }

    public void setUseRedundancy(boolean UseRedund) {
        this.useRedundancy = UseRedund;
    }
    public boolean getUseRedundancy() {
        return useRedundancy;
    }

    public void setRedundancyFactor(double RedFactor) {
        this.redundancyFactor = RedFactor;
    }
    public double getRedundancyFactor() {
        return redundancyFactor;
    }

    public void setRtcpPort(int rtcpPort) {
        this.rtcpPort = rtcpPort;
    }
    public int getRtcpPort() {
        return rtcpPort;
    }
}
