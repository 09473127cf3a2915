/*
 * Base serializable stream bean holding identity, a started flag, two ports, a crypto key and an
 * optional forwarding socket. GenericAVStream extends it, and LTECamera's dataStreams holds it
 * directly.
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

public class UDPStream implements Serializable {

    private static final long serialVersionUID = 1L;



    private String id;

    private String name;

    /**
     * Primitive boolean, so a stream reads not started until setStarted(true).
     */
    private boolean started;

    // <editor-fold desc="EMBMS and WIFI PORTS">
    //EMBMS Port
    private int embmsPort;

    //WiFi Port
    private int wifiPort;

    /**
     * Key string stored as given; it is not transient, so serializing the stream writes it out
     * too.
     */
    private String cryptoKey;

    /**
     * Null until setSocket; the socket object is shared, not copied, so edits made through
     * getSocket show up in this stream.
     */
    private UDPForwardableSocket socket;

    //</editor-fold>


    //<editor-fold desc="ACCESSORS">
    public void setId(String uid) {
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

    public void setStarted(boolean started) {
        this.started = started;
    }
    public boolean getStarted() {
        return started;
    }

    public void setEmbmsPort(int port) {
        this.embmsPort = port;
    }
    public int getEmbmsPort() {
        return embmsPort;
    }

    public void setWifiPort(int port) {
        this.wifiPort = port;
    }
    public int getWifiPort() {
        return wifiPort;
    }

    public void setCryptoKey(String key) {
        this.cryptoKey = key;
    }
    public String getCryptoKey() {
        return cryptoKey;
    }

    public void setSocket(UDPForwardableSocket fwdSocket) {
        this.socket = fwdSocket;
    }
    public UDPForwardableSocket getSocket() {
        return socket;
    }
    //</editor-fold>

}
