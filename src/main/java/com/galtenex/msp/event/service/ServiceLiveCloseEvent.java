package com.galtenex.msp.event.service;

/**
 * A live service was closed.
 */
public class ServiceLiveCloseEvent extends ServiceLiveEvent {
	public ServiceLiveCloseEvent(String service_id) {
		super(service_id);
	}
}
