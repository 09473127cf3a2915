package com.galtenex.msp.event.service;

/**
 * A live service event.
 */
public class ServiceLiveReadyEvent extends ServiceLiveEvent {
	public ServiceLiveReadyEvent(String service_id) {
		super(service_id);
	}
}
