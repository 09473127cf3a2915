package com.galtenex.msp.event.service;

/**
 * A file download of a file-casting service.
 */
public class ServiceFileDownloadProgressEvent extends ServiceFileCastEvent {
	public ServiceFileDownloadProgressEvent(String service_id) {
		super(service_id);
	}
}
