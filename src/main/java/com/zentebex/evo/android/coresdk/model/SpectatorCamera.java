/*
 * Serializable, reduced camera view whose four stream lists all use the single SpectatorStream
 * type, which keeps only id, name, two ports and a crypto key. Unlike LTECamera it has no ip,
 * encrypted flag or VLC list, and SpectatorStream does not extend UDPStream. So any conversion
 * from an LTECamera must drop those fields and copy each stream's values one by one.
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;
import java.util.List;

public class SpectatorCamera implements Serializable {

    private static final long serialVersionUID = 1L;


    private String id;

    private String name;

    private String multicastAddress;

    private String wifiMulticastAddress;

    private String overlayURL;

    /**
     * All four lists are stored and returned by reference and start as null until their setters
     * run.
     */
    private List<SpectatorStream> encoderStreams;
    private List<SpectatorStream> bufferStreams;
    private List<SpectatorStream> audioStreams;
    private List<SpectatorStream> dataStreams;

    /**
     * Primitive int, reading 0 when never set.
     */
    private int tmgi;

    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setMulticastAddress(String address) {
        this.multicastAddress = address;
    }
    public String getMulticastAddress() {
        return multicastAddress;
    }

    public void setWifiMulticastAddress(String address) {
        this.wifiMulticastAddress = address;
    }
    public String getWifiMulticastAddress() {
        return wifiMulticastAddress;
    }

    public void setOverlayURL(String url) {
        this.overlayURL = url;
    }
    public String getOverlayURL() {
        return overlayURL;
    }


    public void setEncoderStreams(List<SpectatorStream> encoder) {
        this.encoderStreams = encoder;
    }
    public List<SpectatorStream> getEncoderStreams() {
        return encoderStreams;
    }

    public void setBufferStreams(List<SpectatorStream> buffer) {
        this.bufferStreams = buffer;
    }
    public List<SpectatorStream> getBufferStreams() {
        return bufferStreams;
    }

    public void setAudioStreams(List<SpectatorStream> audio) {
        this.audioStreams = audio;
    }
    public List<SpectatorStream> getAudioStreams() {
        return audioStreams;
    }

    public void setDataStreams(List<SpectatorStream> data) {
        this.dataStreams = data;
    }
    public List<SpectatorStream> getDataStreams() {
        return dataStreams;
    }

    public void setTmgi(int tmgi) {
        this.tmgi = tmgi;
    }
    public int getTmgi() {
        return tmgi;
    }
}
