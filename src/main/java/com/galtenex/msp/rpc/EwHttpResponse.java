package com.galtenex.msp.rpc;

/**
 * Status line of the last HTTP response read by EwHttpClient.
 */
public class EwHttpResponse {
	public int code;
	public String message;

	/**
	 * Success, or a status that JSON-RPC over HTTP uses for an error reply with a JSON-RPC error
	 * body (400 invalid request, 404 method not found, 500 server error).
	 */
	public boolean isOk() {
		return (code >= 200 && code < 300) || code == 400 || code == 404 || code == 500;
	}
}
