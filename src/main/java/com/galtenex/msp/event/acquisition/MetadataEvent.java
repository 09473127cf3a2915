package com.galtenex.msp.event.acquisition;

/**
 * Acquisition state reported by the MSP engine.
 */
public class MetadataEvent {
}
