package com.galtenex.msp.event.service;

/**
 * A file download of a file-casting service.
 */
public class ServiceFileDownloadStopEvent extends ServiceFileCastEvent {
	public ServiceFileDownloadStopEvent(String service_id) {
		super(service_id);
	}
}
