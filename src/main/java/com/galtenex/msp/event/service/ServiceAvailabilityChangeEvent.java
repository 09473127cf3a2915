/*
 * Carries a service id with an availability flag fixed at construction; isAvailable returns that
 * flag unchanged.
 */
package com.galtenex.msp.event.service;

/**
 * A service became available or unavailable.
 */
public class ServiceAvailabilityChangeEvent extends ServiceEvent {
	private final boolean available;

	public ServiceAvailabilityChangeEvent(String service_id, boolean available) {
		super(service_id);
		this.available = available;
	}

	public boolean isAvailable() {
		return available;
	}
}
