/*
 * Start and end share AcquisitionEvent, while progress, session completion and errors each get
 * their own event type.
 */
package com.galtenex.msp.event.acquisition;

/**
 * Service acquisition progress.
 */
public interface IAcquisitionListener {
	void acquisitionStarted(AcquisitionEvent event);
	void acquisitionEnded(AcquisitionEvent event);
	void acquisitionProgress(AcquisitionProgressEvent event);
	void acquisitionSessionCompleted(AcquisitionCompletedEvent event);
	void acquisitionError(AcquisitionErrorEvent event);
}
