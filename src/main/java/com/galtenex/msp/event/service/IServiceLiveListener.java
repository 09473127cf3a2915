/*
 * Callbacks for live services; each takes its own ServiceLiveEvent subclass, except availability
 * changes, which use the ServiceAvailabilityChangeEvent shared with the other service listeners.
 */
package com.galtenex.msp.event.service;

/**
 * Live services at the MSP engine.
 */
public interface IServiceLiveListener {
	void liveOpened(ServiceLiveEvent event);
	void liveClosed(ServiceLiveCloseEvent event);
	void liveMpdReady(ServiceLiveMpdReadyEvent event);
	void liveServiceQualityIndication(ServiceLiveServiceQualityIndicationEvent event);
	void liveServiceBadPresentation(ServiceLiveBadPresentationEvent event);
	void liveTransmissionMode(ServiceLiveTransmissionModeEvent event);
	void liveReady(ServiceLiveReadyEvent event);
	void serviceAvailabilityChanged(ServiceAvailabilityChangeEvent event);
}
