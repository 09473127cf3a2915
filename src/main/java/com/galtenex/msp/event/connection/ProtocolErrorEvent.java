package com.galtenex.msp.event.connection;

/**
 * Sent to connection listeners when the MSP engine's reply could not be understood.
 */
public class ProtocolErrorEvent {
}
