package com.galtenex.msp.rpc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the engine modules: a listener that throws is reported here and the others still run.
 */
abstract class MspAbstractModule {
	private static final Logger LOGGER = Logger.getLogger("MSP");

	void handleException(Exception e) {
		LOGGER.log(Level.WARNING, "Listener failed in " + getClass().getSimpleName(), e);
	}
}
