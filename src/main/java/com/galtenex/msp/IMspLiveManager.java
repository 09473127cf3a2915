/*
 * Holds only the add and remove pair for live service listeners.
 */
package com.galtenex.msp;

import com.galtenex.msp.event.service.IServiceLiveListener;

/**
 * Live services of the engine.
 */
public interface IMspLiveManager {
	void addServiceLiveListener(IServiceLiveListener listener);
	void removeServiceLiveListener(IServiceLiveListener listener);
}
