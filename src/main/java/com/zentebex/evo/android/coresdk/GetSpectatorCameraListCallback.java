/*
 * EVO.getSpectatorCameraList invokes this once on its worker thread: onSuccess with the parsed
 * cameras, or onError with the request or parse failure.
 */
package com.zentebex.evo.android.coresdk;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;

import java.util.List;

/**
 * Answer of EVO.getSpectatorCameraList, called on a background thread.
 */
public abstract class GetSpectatorCameraListCallback {

    public abstract void onSuccess(List<SpectatorCamera> cameras);

    public abstract void onError(AbstractEVOException exception);
}
