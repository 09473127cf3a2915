package com.galtenex.msp.event.connection;

/**
 * Sent to connection listeners when the MSP engine could not be reached.
 */
public class DisconnectionEvent {
}
