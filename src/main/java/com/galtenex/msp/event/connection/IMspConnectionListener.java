package com.galtenex.msp.event.connection;

/**
 * Connection state of the MSP engine.
 */
public interface IMspConnectionListener {
	void connected(ConnectionEvent event);
	void disconnected(DisconnectionEvent event);
	void protocolError(ProtocolErrorEvent event);
}
