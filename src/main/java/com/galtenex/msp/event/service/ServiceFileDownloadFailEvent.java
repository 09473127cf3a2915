package com.galtenex.msp.event.service;

/**
 * A file download of a file-casting service.
 */
public class ServiceFileDownloadFailEvent extends ServiceFileCastEvent {
	public ServiceFileDownloadFailEvent(String service_id) {
		super(service_id);
	}
}
