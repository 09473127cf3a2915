package com.galtenex.msp.event.service;

/**
 * An event about a streaming service.
 */
public class ServiceStreamingEvent extends ServiceEvent {
	public ServiceStreamingEvent(String service_id) {
		super(service_id);
	}
}
