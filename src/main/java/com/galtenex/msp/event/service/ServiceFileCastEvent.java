package com.galtenex.msp.event.service;

/**
 * A file-casting service event.
 */
public class ServiceFileCastEvent extends ServiceEvent {
	public ServiceFileCastEvent(String service_id) {
		super(service_id);
	}
}
