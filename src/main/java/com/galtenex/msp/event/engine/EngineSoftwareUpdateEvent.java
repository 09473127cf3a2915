package com.galtenex.msp.event.engine;

/**
 * Sent to engine listeners when a software update of the MSP engine is available.
 */
public class EngineSoftwareUpdateEvent {
}
