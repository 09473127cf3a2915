package com.galtenex.msp.event.connection;

/**
 * Sent to connection listeners once the MSP engine answered.
 */
public class ConnectionEvent {
}
