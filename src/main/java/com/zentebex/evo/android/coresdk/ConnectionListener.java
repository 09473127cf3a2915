package com.zentebex.evo.android.coresdk;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;

/**
 * Events of a ConnectionHandle, called on the handle's worker thread.
 */
public interface ConnectionListener {

    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onError(AbstractEVOException exception);

    /**
     * One datagram of the stream; the buffer is reused after the call returns.
     */
    void onPacketReceived(byte[] data, int offset, int length);
}
