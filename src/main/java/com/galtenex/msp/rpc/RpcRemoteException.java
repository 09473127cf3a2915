package com.galtenex.msp.rpc;

/**
 * The error object of a JSON-RPC reply: the server refused the call.
 */
public class RpcRemoteException extends Exception {
	private final int code;

	public RpcRemoteException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
