/*
 * Live-service event subclass that adds nothing beyond its parent's service id.
 */
package com.galtenex.msp.event.service;

/**
 * A live service event.
 */
public class ServiceLiveServiceQualityIndicationEvent extends ServiceLiveEvent {
	public ServiceLiveServiceQualityIndicationEvent(String service_id) {
		super(service_id);
	}
}
