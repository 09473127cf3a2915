package com.zentebex.evo.android.coresdk;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;

/**
 * Answer of EVO.getSpectatorSDP and getSpectatorSDPAudioVideo, called on a background thread.
 * The SDP's m= lines carry the ports the stream is described on.
 */
public abstract class GetSpectatorSdpCallback {

    public abstract void onSuccess(String sdp);

    public abstract void onError(AbstractEVOException exception);
}
