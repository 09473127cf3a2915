package com.galtenex.msp.event.service;

/**
 * An event about a 3GPP streaming service.
 */
public class Service3gppStreamingEvent extends ServiceEvent {
	public Service3gppStreamingEvent(String service_id) {
		super(service_id);
	}
}
