package com.galtenex.msp.rpc;

import com.galtenex.msp.IMspStreamingManager;
import com.galtenex.msp.event.service.IServiceStreamingListener;
import com.galtenex.msp.event.service.ServiceStreamingEvent;
import com.galtenex.msp.event.service.ServiceStreamingOpenedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes streaming open and close events on to registered listeners and keeps the set of service
 * ids currently open. Both opened and already-opened events add the id, and both closed and
 * already-closed events remove it. Dispatch runs under the listener list's lock, and any listener
 * exception goes to handleException so the remaining listeners are still called.
 */
abstract class MspModuleStreamingManager extends MspAbstractModule implements IMspStreamingManager {
	private ArrayList<IServiceStreamingListener> all_service_Streaming_listeners = new ArrayList<IServiceStreamingListener>();
	/**
	 * Membership is a plain set, so repeated open events for one id collapse to a single entry and
	 * one close event clears it.
	 */
	private Set<String> hs_services = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Registering a listener that is already present does nothing, so each listener receives an
	 * event once.
	 */
	@Override
	public void addServiceStreamingListener(IServiceStreamingListener pso_listener) {
		synchronized(all_service_Streaming_listeners) {
			if(!all_service_Streaming_listeners.contains(pso_listener)) {
				all_service_Streaming_listeners.add(pso_listener);
			}
		}
	}

	@Override
	public void removeServiceStreamingListener(IServiceStreamingListener pso_listener) {
		synchronized(all_service_Streaming_listeners) {
			all_service_Streaming_listeners.remove(pso_listener);
		}
	}

	void fireStreamingOpenedEvent(ServiceStreamingOpenedEvent pso_event) {
		hs_services.add(pso_event.getServiceId());
		synchronized(all_service_Streaming_listeners) {
			for (IServiceStreamingListener pso_listener : all_service_Streaming_listeners) {
				try {
					pso_listener.streamingOpened(pso_event);
				} catch (Exception pso_exception) {
					handleException(pso_exception);
				}
			}
		}
	}
	
	/**
	 * Updates the set the same way as a fresh open, so an already-opened report still marks the
	 * service as open.
	 */
	void fireStreamingAlreadyOpenedEvent(ServiceStreamingOpenedEvent pso_event) {
		hs_services.add(pso_event.getServiceId());
		synchronized(all_service_Streaming_listeners) {
			for (IServiceStreamingListener pso_listener : all_service_Streaming_listeners) {
				try {
					pso_listener.streamingAlreadyOpened(pso_event);
				} catch (Exception pso_exception) {
					handleException(pso_exception);
				}
			}
		}
	}
	
	void fireStreamingClosedEvent(ServiceStreamingEvent pso_event) {
		hs_services.remove(pso_event.getServiceId());
		synchronized(all_service_Streaming_listeners) {
			for (IServiceStreamingListener pso_listener : all_service_Streaming_listeners) {
				try {
					pso_listener.streamingClosed(pso_event);
				} catch (Exception pso_exception) {
					handleException(pso_exception);
				}
			}
		}
	}
	
	/**
	 * Removes the id just as a normal close does; removing an id that is absent leaves the set
	 * unchanged.
	 */
	void fireStreamingAlreadyClosedEvent(ServiceStreamingEvent pso_event) {
		hs_services.remove(pso_event.getServiceId());
		synchronized(all_service_Streaming_listeners) {
			for (IServiceStreamingListener pso_listener : all_service_Streaming_listeners) {
				try {
					pso_listener.streamingAlreadyClosed(pso_event);
				} catch (Exception pso_exception) {
					handleException(pso_exception);
				}
			}
		}
	}
	
}
