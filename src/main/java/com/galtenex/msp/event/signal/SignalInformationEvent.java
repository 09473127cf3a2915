package com.galtenex.msp.event.signal;

/**
 * Signal state reported by the MSP engine.
 */
public class SignalInformationEvent {
}
