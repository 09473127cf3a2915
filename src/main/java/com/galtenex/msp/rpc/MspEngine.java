/*
 * Connects the engine to a JSON-RPC server by calling "register" with the registration fields,
 * then turns the result or the failure into connection and registration events. connect stores the
 * server and registration through setConnectionInformation. It skips the call when that reports no
 * change and the last registration was allowed. Calls on the shared RpcHttpJson hold its monitor,
 * as MspStreamingManager also does.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.MspException;
import com.galtenex.msp.MspRegistrationParameters;
import com.galtenex.msp.event.connection.ConnectionEvent;
import com.galtenex.msp.event.connection.DisconnectionEvent;
import com.galtenex.msp.event.connection.ProtocolErrorEvent;
import com.galtenex.msp.event.registration.RegistrationErrorEvent;
import com.galtenex.msp.event.registration.RegistrationEvent;

import java.net.URL;
import java.util.HashMap;

/**
 * The engine over JSON-RPC: connecting registers the application with the server ("register"),
 * which answers whether the application is allowed.
 */
public class MspEngine extends MspModuleEngine {
	private final RpcHttpJson rpc;
	private MspRegistrationParameters registration;
	private boolean registered = false;

	public MspEngine(RpcHttpJson rpc) {
		this.rpc = rpc;
	}

	@Override
	protected boolean setServer(URL server) {
		return rpc.setServer(server);
	}

	@Override
	protected boolean setRegistrationInformation(MspRegistrationParameters request) {
		// A null request, or one equal to the stored one, reports no change, so a null never
		// replaces an earlier registration.
		if (request == null || request.equals(registration)) {
			return false;
		}
		registration = request;
		return true;
	}

	/**
	 * Registers again unless the server and the registration are those already registered.
	 */
	@Override
	public void connect(URL server, MspRegistrationParameters request) throws MspException {
		// Identical information still registers again if the last attempt failed or was not
		// allowed.
		if (!setConnectionInformation(server, request) && registered) {
			return;
		}
		// Cleared first, so any failure below leaves the engine unregistered and the next connect
		// retries.
		registered = false;
		fireRegistrationStartedEvent(new RegistrationEvent());
		final Object allowed;
		try {
			// The lock serializes use of the one RPC connection shared with other modules that
			// lock it too.
			synchronized (rpc) {
				allowed = rpc.call("register", toJson(registration));
			}
		} catch (RpcRemoteException e) {
			// The server answered with an error object, so the connection itself worked; connected
			// is therefore fired before the registration error.
			fireMspConnectedEvent(new ConnectionEvent());
			fireRegistrationErrorEvent(new RegistrationErrorEvent());
			throw new MspException("Registration failed: " + e.getMessage() + " (" + e.getCode() + ")", e);
		} catch (RpcCallException e) {
			// A protocol error is reported as such; configuration and connection errors are
			// reported as a disconnection.
			if (e.getErrorType() == ERpcCallErrorType.PROTOCOL_ERROR) {
				fireMspProtocolErrorEvent(new ProtocolErrorEvent());
			} else {
				fireMspDisconnectedEvent(new DisconnectionEvent());
			}
			throw new MspException("Cannot connect to MSP: " + e.getMessage(), e);
		}
		fireMspConnectedEvent(new ConnectionEvent());
		// Only a JSON true counts as allowed; false, null or any other value fires not-allowed.
		registered = Boolean.TRUE.equals(allowed);
		if (registered) {
			fireRegistrationSucceedEvent(new RegistrationEvent());
		} else {
			fireRegistrationNotAllowedEvent(new RegistrationEvent());
		}
	}

	/**
	 * Builds the register parameters; a null ASP server URL is sent as null rather than converted
	 * to a string.
	 */
	private static HashMap<String, Object> toJson(MspRegistrationParameters request) {
		if (request == null) {
			return null;
		}
		final HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("user_id", request.getUserIdentifier());
		json.put("package_name", request.getPackageName());
		json.put("asp_server_url", (request.getAspServerUrl() == null) ? null : request.getAspServerUrl().toString());
		json.put("signature_hash", MspRegistrationParameters.getHex(request.getSignatureHash()));
		json.put("service_class_types", request.getServiceClassTypes());
		return json;
	}
}
