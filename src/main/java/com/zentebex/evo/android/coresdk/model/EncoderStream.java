/*
 * Mutable serializable bean that adds encoder settings to everything inherited from
 * GenericAVStream and UDPStream, so one instance carries identity, ports, key, socket, RTP flag
 * and these settings together. Each setter stores its argument as given and each getter returns
 * it, so range and format checks are left to callers. Field names follow the element names in the
 * trailing sample, and the class is held in LTECamera's encoderStreams list.
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

public class EncoderStream extends GenericAVStream implements Serializable {

    private static final long serialVersionUID = 1L;

    //<editor-fold desc="SERIALIZABLE FIELDS">
    //encoder & Buffer:
    private int ttl;
    /**
     * Defaults to 0 until set; the sample uses 1500, but the setter accepts any int, including
     * zero or negatives.
     */
    private int mtu;
    /**
     * Opaque string copied as given; nothing in this class decodes or validates it.
     */
    private String start;

    /**
     * Source strings are stored as plain text, so a path like the sample's /dev/video0 is never
     * resolved or checked here.
     */
    private String videosrc;
    private String audiosrc;
    private String protocol;
    /**
     * Kept as text rather than a number, so a value like the sample's 0x28 keeps its hex spelling;
     * nothing here parses it.
     */
    private String tos;
    private String shaping;
    /**
     * Primitive int defaulting to 0, the same value the sample shows.
     */
    private int ceiling;

    //</editor-fold>


    //<editor-fold desc="ACCESSORS">
    public void setTtl(int TTL) {
        this.ttl = TTL;
    }
    public int getTtl() {
        return ttl;
    }

    public void setMtu(int MTU) {
        this.mtu = MTU;
    }
    public int getMtu() {
        return mtu;
    }

    public void setStart(String Start) {
        this.start = Start;
    }
    public String getStart() {
        return start;
    }



    public void setVideosrc(String videosrc) {
        this.videosrc = videosrc;
    }
    public String getVideosrc() {
        return videosrc;
    }

    public void setAudiosrc(String audiosrc) {
        this.audiosrc = audiosrc;
    }
    public String getAudiosrc() {
        return audiosrc;
    }

    public void setProtocol(String Protocol) {
        this.protocol = Protocol;
    }
    public String getProtocol() {
        return protocol;
    }

    public void setTos(String TOS) {
        this.tos = TOS;
    }
    public String getTos() {
        return tos;
    }

    public void setShaping(String shaping) {
        this.shaping = shaping;
    }
    public String getShaping() {
        return shaping;
    }

    public void setCeiling(int Ceiling) {
        this.ceiling = Ceiling;
    }
    public int getCeiling() {
        return ceiling;
    }
    //</editor-fold>

    //example
    // <encoderStream>
    //  <name>Encoded Stream</name>
    //  <ceiling>0</ceiling>
    //  <embmsPort>1234</embmsPort>
    //  <wifiPort>1234</wifiPort>
    //  <id>1235</id>
    //  <mtu>1500</mtu>
    //  <protocol>udp</protocol>
    //  <shaping>lte</shaping>
    //  <start>base64value</start>
    //  <started>true</started>
    //  <tos>0x28</tos>
    //  <ttl>10</ttl>
    //  <videosrc>/dev/video0</videosrc>
    //  <useRTP>false</useRTP>
    //</encoderStream>
}
