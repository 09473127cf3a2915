/*
 * Serializable bean between UDPStream and the audio, buffer, encoder and VLC stream classes,
 * adding a useRTP flag (false by default) and an sdpFile string (null until set).
 */
package com.zentebex.evo.android.coresdk.model;

import java.io.Serializable;

public class GenericAVStream extends UDPStream  implements Serializable {

    private static final long serialVersionUID = 1L;

    //<editor-fold desc="SERIALIZABLE FIELDS">
    //Encoder, AudioEncoder and Buffer Stream

    private boolean useRTP;

    private String sdpFile;
    //</editor-fold>

    //<editor-fold desc="ACCESSORS">
    public void setUseRTP(boolean UseRTP) {
        this.useRTP = UseRTP;
    }
    public boolean getUseRTP() {
        return useRTP;
    }

    public void setSdpFile(String SdpFile) {
        this.sdpFile = SdpFile;
    }
    public String getSdpFile() {
        return sdpFile;
    }
    //</editor-fold>

}
