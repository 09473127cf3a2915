/*
 * Records which services have an open live session and passes live-session events on to registered
 * listeners. An opened event adds its service id to a set and a closed event removes it. An
 * availability change is forwarded only for ids in that set. Each fire method iterates the
 * listener list under its lock and routes any listener exception to handleException, so one
 * failing listener does not stop the others.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.IMspLiveManager;
import com.galtenex.msp.event.service.IServiceLiveListener;
import com.galtenex.msp.event.service.ServiceAvailabilityChangeEvent;
import com.galtenex.msp.event.service.ServiceLiveBadPresentationEvent;
import com.galtenex.msp.event.service.ServiceLiveCloseEvent;
import com.galtenex.msp.event.service.ServiceLiveEvent;
import com.galtenex.msp.event.service.ServiceLiveMpdReadyEvent;
import com.galtenex.msp.event.service.ServiceLiveReadyEvent;
import com.galtenex.msp.event.service.ServiceLiveServiceQualityIndicationEvent;
import com.galtenex.msp.event.service.ServiceLiveTransmissionModeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract class MspModuleLiveManager extends MspAbstractModule implements IMspLiveManager {
	/**
	 * Guarded by synchronizing on the list itself; a callback must not add or remove listeners,
	 * because the list is being iterated.
	 */
	private ArrayList<IServiceLiveListener> all_service_live_listeners = new ArrayList<IServiceLiveListener>();
	/**
	 * A plain set rather than a count: opening the same service twice and closing it once removes
	 * the id, and its availability changes stop being forwarded.
	 */
	private Set<String> hs_services = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * The synchronized set makes the membership test atomic on its own, so no further lock is
	 * taken before the listeners are called.
	 */
	void fireServiceAvailabilityChangeEvent(ServiceAvailabilityChangeEvent pso_event) {
		if(hs_services.contains(pso_event.getServiceId())) {
			fireLiveServiceAvailabilityChangeEvent(pso_event);
		}
	}
	
	/**
	 * The contains check and the add run under one lock, so concurrent registrations of the same
	 * listener still leave a single entry.
	 */
	@Override
	public void addServiceLiveListener(IServiceLiveListener pso_listener) {
		synchronized(all_service_live_listeners) {
			if(!all_service_live_listeners.contains(pso_listener)) {
				all_service_live_listeners.add(pso_listener);
			}
		}
	}

	@Override
	public void removeServiceLiveListener(IServiceLiveListener pso_listener) {
		synchronized(all_service_live_listeners) {
			all_service_live_listeners.remove(pso_listener);
		}
	}

	/**
	 * The id is added before listeners run, so availability changes triggered from inside
	 * liveOpened are already forwarded.
	 */
	void fireLiveOpenedEvent(ServiceLiveEvent pso_event) {
		hs_services.add(pso_event.getServiceId());
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.liveOpened(pso_event);
				} catch (Exception pso_exception) {
			    	handleException(pso_exception);
				}
			}
		}
	}
	
	/**
	 * The id is removed before listeners run, so availability changes for this service are dropped
	 * from here on.
	 */
	void fireLiveClosedEvent(ServiceLiveCloseEvent pso_event) {
		hs_services.remove(pso_event.getServiceId());
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.liveClosed(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireLiveMpdReadyEvent(ServiceLiveMpdReadyEvent pso_event) {
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.liveMpdReady(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireLiveServiceQualityIndicationEvent(ServiceLiveServiceQualityIndicationEvent pso_event) {
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.liveServiceQualityIndication(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireLiveServiceBadPresentationEvent(ServiceLiveBadPresentationEvent pso_event) {
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.liveServiceBadPresentation(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireLiveServiceTransmissionModeEvent(ServiceLiveTransmissionModeEvent pso_event) {
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.liveTransmissionMode(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireLiveReadyEvent(ServiceLiveReadyEvent pso_event) {
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.liveReady(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	private void fireLiveServiceAvailabilityChangeEvent(ServiceAvailabilityChangeEvent pso_event) {
		synchronized(all_service_live_listeners) {
			for (IServiceLiveListener pso_listener : all_service_live_listeners) {
				try {
					pso_listener.serviceAvailabilityChanged(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}

}
