package com.galtenex.msp.event.modem;

/**
 * Modem state reported by the MSP engine.
 */
public class ModemTypeEvent {
}
