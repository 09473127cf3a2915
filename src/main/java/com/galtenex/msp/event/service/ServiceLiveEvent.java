package com.galtenex.msp.event.service;

/**
 * A live service event.
 */
public class ServiceLiveEvent extends ServiceEvent {
	public ServiceLiveEvent(String service_id) {
		super(service_id);
	}
}
