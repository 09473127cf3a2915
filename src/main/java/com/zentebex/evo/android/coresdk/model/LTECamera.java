/*
 * Serializable camera record grouping identity and address strings, an encryption flag, an int
 * tmgi and five typed stream lists. The lists are held by reference: setters keep the caller's
 * list and getters return that same object, so changes made through either side show up in the
 * camera. Every list stays null until its setter runs, so readers must check before iterating.
 * Four lists use GenericAVStream subclasses, while dataStreams uses the base UDPStream type.
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;
import java.util.List;

public class LTECamera implements Serializable {

    private static final long serialVersionUID = 1L;

    //<editor-fold desc="SERIALIZABLE FIELDS">

    //Fields
    private String id;
    /**
     * Like id, stored as given; two cameras with the same name are not told apart here.
     */
    private String name;
    private String ip;
    private String overlayURL;
    /**
     * Both address fields are stored as unparsed strings; no format check happens in their
     * setters.
     */
    private String multicastAddress;
    private String wifiMulticastAddress;

    /**
     * Primitive boolean, so a camera built without calling setEncrypted reads false.
     */
    private boolean encrypted;

    //Streams:
    private List<EncoderStream> encoderStreams;
    /**
     * Each VLCStream also carries its own UDPDestination target, in addition to the socket
     * inherited from UDPStream.
     */
    private List<VLCStream> vlcStreams;
    private List<BufferStream> bufferStreams;
    private List<AudioStream> audioStreams;
    /**
     * Typed as the base UDPStream, so entries expose no RTP flag or sdpFile unless they are
     * subclass instances.
     */
    private List<UDPStream> dataStreams;


    /**
     * Primitive int, so it reads 0 rather than null when never set; the sample shows 10.
     */
    private int tmgi;

    //</editor-fold>

    //<editor-fold desc="ACCESSORS">
    public void setId(String uid) {
        // The uid argument becomes id; ids are strings, so the sample's 100 compares by text, not
        // numerically.
        this.id = uid;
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

    public void setIp(String ip) {
        this.ip = ip;
    }
    public String getIp() {
        return ip;
    }

    public void setOverlayURL(String url) {
        this.overlayURL = url;
    }
    public String getOverlayURL() {
        return overlayURL;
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

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    public boolean getEncrypted() {
        return encrypted;
    }

    public void setEncoderStreams(List<EncoderStream> encoder) {
        // Stores the caller's list itself, not a copy; passing null clears the field.
        this.encoderStreams = encoder;
    }
    public List<EncoderStream> getEncoderStreams() {
        return encoderStreams;
    }

    public void setVlcStreams(List<VLCStream> stream) {
        this.vlcStreams = stream;
    }
    public List<VLCStream> getVlcStreams() {
        return vlcStreams;
    }

    public void setBufferStreams(List<BufferStream> buffer) {
        this.bufferStreams = buffer;
    }
    public List<BufferStream> getBufferStreams() {
        return bufferStreams;
    }

    public void setAudioStreams(List<AudioStream> audio) {
        this.audioStreams = audio;
    }
    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public void setDataStreams(List<UDPStream> data) {
        this.dataStreams = data;
    }
    public List<UDPStream> getDataStreams() {
        return dataStreams;
    }

    public void setTmgi(int tmgi) {
        this.tmgi = tmgi;
    }
    public int getTmgi() {
        return tmgi;
    }
    //</editor-fold>

    //example
    //<LTECamera>
    //  <id>100</id>
    //  <name>ScopeCam 5MP</name>
    //  <ip>192.168.18.100</ip>
    //  <multicastAddress>225.7.0.100</multicastAddress>
    //  <wifiMulticastAddress>225.7.0.200</wifiMulticastAddress>
    //  <encrypted>true</encrypted>
    //  <encoderStream><!-- this is raw video --></encoderStream>
    //  <audioStream><!-- Audio Routed source. --></audioStream>
    //  <dataStream><!-- Misc data (GPS) --></dataStream>
    //  <tmgi>10</tmgi>
    //  <overlayURL>camera_base64image</overlayURL>
    //</LTECamera>
}
