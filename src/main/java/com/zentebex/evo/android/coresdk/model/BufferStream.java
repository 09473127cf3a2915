package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

/**
 * Same fields as GenericAVStream; only the type tells it apart from other streams.
 */
public class BufferStream extends GenericAVStream implements Serializable {

    private static final long serialVersionUID = 1L;


    //example
    // <bufferStream>
    //  <name>Raw Stream</name>
    //  <id>12347</id>
    //  <embmsPort>1234</embmsPort>
    //  <wifiPort>1234</wifiPort>
    //  <started>false</started>
    //  <useRTP>false</useRTP>
    //</bufferStream>

}
