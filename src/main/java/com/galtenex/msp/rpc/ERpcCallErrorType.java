package com.galtenex.msp.rpc;

/**
 * Why a JSON-RPC call failed on this side.
 */
public enum ERpcCallErrorType {
	CONFIGURATION_ERROR,
	CONNECTION_ERROR,
	PROTOCOL_ERROR
}
