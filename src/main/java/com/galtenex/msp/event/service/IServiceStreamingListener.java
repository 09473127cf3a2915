package com.galtenex.msp.event.service;

/**
 * Streaming services opened and closed at the MSP engine.
 */
public interface IServiceStreamingListener {
	void streamingOpened(ServiceStreamingOpenedEvent event);
	void streamingClosed(ServiceStreamingEvent event);
	void streamingAlreadyOpened(ServiceStreamingOpenedEvent event);
	void streamingAlreadyClosed(ServiceStreamingEvent event);
	void serviceAvailabilityChanged(ServiceAvailabilityChangeEvent event);
}
