/*
 * Connects the engine to a server and registers the application, and offers add/remove pairs for
 * five listener kinds: connection, registration, engine, signal and modem.
 */
package com.galtenex.msp;

import com.galtenex.msp.event.connection.IMspConnectionListener;
import com.galtenex.msp.event.engine.IEngineListener;
import com.galtenex.msp.event.modem.IModemListener;
import com.galtenex.msp.event.registration.IRegistrationListener;
import com.galtenex.msp.event.signal.ISignalListener;

import java.net.URL;

/**
 * The MSP engine: connects to the server and registers the application with it.
 */
public interface IMspEngine {
	/**
	 * Takes the server URL together with the registration parameters and reports failure by
	 * throwing MspException.
	 */
	void connect(URL server, MspRegistrationParameters registration) throws MspException;

	void addConnectionListener(IMspConnectionListener listener);
	void removeConnectionListener(IMspConnectionListener listener);
	void addRegistrationListener(IRegistrationListener listener);
	void removeRegistrationListener(IRegistrationListener listener);
	void addEngineListener(IEngineListener listener);
	void removeEngineListener(IEngineListener listener);
	void addSignalListener(ISignalListener listener);
	void removeSignalListener(ISignalListener listener);
	void addModemListener(IModemListener listener);
	void removeModemListener(IModemListener listener);
}
