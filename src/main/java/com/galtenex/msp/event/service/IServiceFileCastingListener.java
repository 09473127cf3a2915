/*
 * Callbacks for file-casting services: the download lifecycle, FEC decoding and file repair each
 * get their own method. Most take the plain ServiceFileCastEvent, while progress, failure and stop
 * take its subclasses.
 */
package com.galtenex.msp.event.service;

/**
 * File-casting services at the MSP engine.
 */
public interface IServiceFileCastingListener {
	void fileDownloadStart(ServiceFileCastEvent event);
	void fileDownloadCancelled(ServiceFileCastEvent event);
	void fileDownloadProgress(ServiceFileDownloadProgressEvent event);
	void fileDownloadFailed(ServiceFileDownloadFailEvent event);
	void fileDownloadStopped(ServiceFileDownloadStopEvent event);
	void fileDownloadCompleted(ServiceFileCastEvent event);
	void fecDecodingStarted(ServiceFileCastEvent event);
	void fecDecodingEnded(ServiceFileCastEvent event);
	void fileRepairByApplication(ServiceFileCastEvent event);
	void fileRepairExpected(ServiceFileCastEvent event);
	void fileRepairCancelled(ServiceFileCastEvent event);
	void fileRepairStarted(ServiceFileCastEvent event);
	/**
	 * Same signature as in the live and streaming listeners, so one class implementing several of
	 * them serves all with this one method.
	 */
	void serviceAvailabilityChanged(ServiceAvailabilityChangeEvent event);
}
