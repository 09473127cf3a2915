package com.galtenex.msp.event.service;

/**
 * A 3GPP streaming service was opened.
 */
public class Service3gppStreamingOpenedEvent extends Service3gppStreamingEvent {
	public Service3gppStreamingOpenedEvent(String service_id) {
		super(service_id);
	}
}
