package com.galtenex.msp.event.service;

/**
 * An event about one service of the MSP engine, named by its id.
 */
public class ServiceEvent {
	private final String service_id;

	public ServiceEvent(String service_id) {
		this.service_id = service_id;
	}

	public String getServiceId() {
		return service_id;
	}
}
