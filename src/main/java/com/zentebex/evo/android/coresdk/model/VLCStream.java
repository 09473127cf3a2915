package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

/**
 * Stream run through an external binary; target is its single UDP destination.
 */
public class VLCStream extends GenericAVStream implements Serializable {

    private static final long serialVersionUID = 1L;

    //<editor-fold desc="SERIALIZABLE FIELDS">

    private String binaryPath;

    /**
     * The example holds x264 here, not a file path.
     */
    private String videoPath;

    /**
     * One UDPDestination, unlike the destination list of a forwarding socket.
     */
    private UDPDestination target;

    //</editor-fold>

    //<editor-fold desc="ACCESSORS">
    public void setBinaryPath(String path) {
        this.binaryPath = path;
    }
    public String getBinaryPath() {
        return binaryPath;
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
    }
    public String getVideoPath() {
        return videoPath;
    }

    public void setTarget(UDPDestination destination) {
        this.target = destination;
    }
    public UDPDestination getTarget() {
        return target;
    }
    //</editor-fold>

    //example
    //<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
    //<vlcStream>
    //  <binaryPath>/usr/bin/vlc</binaryPath>
    //  <id>2123</id>
    //  <name>VLC Stream</name>
    //  <wifiPort>1234</wifiPort>
    //  <embmsPort>1234</embmsPort>
    //  <videoPath>x264</videoPath>
    //  <started>false</started>
    //  <useRTP>false</useRTP>
    //  <sdpFile>44B345...</sdpFile>
    //   </vlcStream>
}
