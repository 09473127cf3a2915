package com.galtenex.msp;

/**
 * A request to the MSP engine failed: it could not be reached, did not understand the request, or
 * refused it.
 */
public class MspException extends Exception {

	public MspException(String message) {
		super(message);
	}

	public MspException(String message, Throwable cause) {
		super(message, cause);
	}
}
