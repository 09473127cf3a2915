/*
 * Serializable stream summary with the same id, name, port and crypto key fields as UDPStream but
 * unrelated to it by inheritance, and without a started flag or socket.
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

public class SpectatorStream implements Serializable {

    private static final long serialVersionUID = 1L;


    private String id;

    private String name;

    private int embmsPort;

    private int wifiPort;

    /**
     * Key string kept exactly as given; it is not transient, so it is written out whenever the
     * object is serialized.
     */
    private String cryptoKey;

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

}
