package com.galtenex.msp.event.service;

/**
 * A streaming service was opened.
 */
public class ServiceStreamingOpenedEvent extends ServiceStreamingEvent {
	public ServiceStreamingOpenedEvent(String service_id) {
		super(service_id);
	}
}
