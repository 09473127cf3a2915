package com.galtenex.msp;

import com.galtenex.msp.event.service.IService3gppStreamingListener;

/**
 * 3GPP streaming services of the engine, named by their URI.
 */
public interface IMsp3gppStreamingManager {
	void open3gppStreamingService(String uri) throws MspException;
	void close3gppStreamingService(String uri) throws MspException;

	void addService3gppStreamingListener(IService3gppStreamingListener listener);
	void removeService3gppStreamingListener(IService3gppStreamingListener listener);
}
