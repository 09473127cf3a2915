package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

/**
 * Adds no fields; the example below shows which inherited fields an audio stream carries.
 */
public class AudioStream extends GenericAVStream implements Serializable {



    private static final long serialVersionUID = 1L;

    //example

        /*<audioStream>
          <name>Audio Encoder well known address</name>
          <id>1235</id>
          <embmsPort>1234</embmsPort>
          <wifiPort>1234</wifiPort>
          <started>false</started>
          <useRTP>false</useRTP>
        </audioStream>*/


}
