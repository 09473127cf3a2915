/*
 * Opens and closes streaming services through JSON-RPC calls on the shared RpcHttpJson. Each reply
 * becomes an opened or closed event, or an already-opened or already-closed event, for the service
 * id.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.MspException;
import com.galtenex.msp.event.service.ServiceStreamingEvent;
import com.galtenex.msp.event.service.ServiceStreamingOpenedEvent;

/**
 * Streaming services over JSON-RPC: the server answers true when it opened or closed the service,
 * false when it was already so.
 */
public class MspStreamingManager extends MspModuleStreamingManager {
	private final RpcHttpJson rpc;

	public MspStreamingManager(RpcHttpJson rpc) {
		this.rpc = rpc;
	}

	@Override
	public void openStreamingService(String service_id, String service_class, long tmgi) throws MspException {
		// Any reply other than true, including null, fires the already-opened event.
		if (Boolean.TRUE.equals(call("openStreamingService", service_id, service_class, tmgi))) {
			fireStreamingOpenedEvent(new ServiceStreamingOpenedEvent(service_id));
		} else {
			fireStreamingAlreadyOpenedEvent(new ServiceStreamingOpenedEvent(service_id));
		}
	}

	@Override
	public void closeStreamingService(String service_id) throws MspException {
		// As with opening, only true counts as a close; anything else reports already closed.
		if (Boolean.TRUE.equals(call("closeStreamingService", service_id))) {
			fireStreamingClosedEvent(new ServiceStreamingEvent(service_id));
		} else {
			fireStreamingAlreadyClosedEvent(new ServiceStreamingEvent(service_id));
		}
	}

	private Object call(String method, Object... params) throws MspException {
		try {
			// Holds the shared RPC connection's lock, as MspEngine does, so calls from both
			// modules do not interleave on it.
			synchronized (rpc) {
				return rpc.call(method, params);
			}
		} catch (RpcRemoteException e) {
			throw new MspException(method + " refused: " + e.getMessage() + " (" + e.getCode() + ")", e);
		} catch (RpcCallException e) {
			throw new MspException(method + " failed: " + e.getMessage(), e);
		}
	}
}
