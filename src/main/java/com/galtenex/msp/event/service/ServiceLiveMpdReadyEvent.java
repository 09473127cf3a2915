package com.galtenex.msp.event.service;

/**
 * A live service event.
 */
public class ServiceLiveMpdReadyEvent extends ServiceLiveEvent {
	public ServiceLiveMpdReadyEvent(String service_id) {
		super(service_id);
	}
}
