package com.galtenex.msp;

import com.galtenex.msp.event.service.IServiceStreamingListener;

/**
 * Opens and closes the engine's streaming services; the outcome reaches the streaming listeners.
 */
public interface IMspStreamingManager {
	void openStreamingService(String service_id, String service_class, long tmgi) throws MspException;
	void closeStreamingService(String service_id) throws MspException;

	void addServiceStreamingListener(IServiceStreamingListener listener);
	void removeServiceStreamingListener(IServiceStreamingListener listener);
}
