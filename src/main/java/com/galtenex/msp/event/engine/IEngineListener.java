package com.galtenex.msp.event.engine;

/**
 * State of the MSP engine itself.
 */
public interface IEngineListener {
	void softwareUpdateAvailable(EngineSoftwareUpdateEvent event);
}
