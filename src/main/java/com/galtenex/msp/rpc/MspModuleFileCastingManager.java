/*
 * Counts file downloads per service id and passes file-casting events on to registered listeners.
 * A download-start event adds one use for its service and a download-completed event takes one
 * away. An availability change is passed on only while a service has at least one use. Every fire
 * method walks the listener list while holding that list's lock, and hands any exception a
 * listener throws to handleException so the remaining listeners still get the event. The use-count
 * map and the listener list each lock on themselves, and this class never holds the two locks at
 * the same time.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.IMspFileCastingManager;
import com.galtenex.msp.event.service.IServiceFileCastingListener;
import com.galtenex.msp.event.service.ServiceAvailabilityChangeEvent;
import com.galtenex.msp.event.service.ServiceEvent;
import com.galtenex.msp.event.service.ServiceFileCastEvent;
import com.galtenex.msp.event.service.ServiceFileDownloadFailEvent;
import com.galtenex.msp.event.service.ServiceFileDownloadProgressEvent;
import com.galtenex.msp.event.service.ServiceFileDownloadStopEvent;

import java.util.ArrayList;
import java.util.HashMap;

abstract class MspModuleFileCastingManager extends MspAbstractModule implements IMspFileCastingManager {
	/**
	 * Duplicates are not filtered, so a listener added twice gets each event twice; the list is
	 * iterated directly, so a callback must not add or remove listeners or the loop fails on its
	 * next step.
	 */
	private ArrayList<IServiceFileCastingListener> all_service_filecast_listeners = new ArrayList<IServiceFileCastingListener>();

	/**
	 * The map lock covers only the lookup and is released before any listener runs, so listener
	 * code never executes while the map lock is held.
	 */
	void fireServiceAvailabilityChangeEvent(ServiceAvailabilityChangeEvent pso_event) {
		boolean in_use;
		synchronized(hm_services) {
			in_use = hm_services.containsKey(pso_event.getServiceId());
		}
		if(in_use) {
			fireFileServiceAvailabilityChangeEvent(pso_event);
		}
	}
	
	/**
	 * ArrayList.add accepts the same listener again, unlike the live and streaming managers, which
	 * skip a listener that is already registered.
	 */
	@Override
	public void addServiceFileCastingListener(IServiceFileCastingListener pso_listener) {
		synchronized(all_service_filecast_listeners) {
			all_service_filecast_listeners.add(pso_listener);
		}
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a listener registered twice needs
	 * two removals.
	 */
	@Override
	public void removeServiceFileCastingListener(IServiceFileCastingListener pso_listener) {
		synchronized(all_service_filecast_listeners) {
			all_service_filecast_listeners.remove(pso_listener);
		}
	}

	/**
	 * A mutable counter kept as the map value, so a count changes in place instead of being boxed
	 * and stored again.
	 */
	static class UseCount {
		int use_count = 0;
	}

	/**
	 * Holds a key only while its count is above zero, and that key presence is what
	 * fireServiceAvailabilityChangeEvent tests. Subclasses that touch the map must synchronize on
	 * it as this class does.
	 */
	protected HashMap<String, UseCount> hm_services = new HashMap<String, UseCount>();

	/**
	 * Creates the counter at zero on the first use of a service id, then increments it, all under
	 * one lock so two concurrent starts cannot both create a counter.
	 */
	private void serviceUse(ServiceEvent pso_event) {
		String pstr_serviceId = pso_event.getServiceId();
		synchronized(hm_services) {
			UseCount pso_UseCount = hm_services.get(pstr_serviceId);
			if(pso_UseCount == null) {
				pso_UseCount = new UseCount();
				hm_services.put(pstr_serviceId, pso_UseCount);
			}
			pso_UseCount.use_count++;
		}
	}
	
	/**
	 * Example: two starts bring the count to 2; the first completion leaves 1 and the service
	 * stays in use; the second completion reaches 0 and removes the key.
	 */
	private void serviceUnuse(ServiceEvent pso_event) {
		String pstr_serviceId = pso_event.getServiceId();
		synchronized(hm_services) {
			UseCount pso_UseCount = hm_services.get(pstr_serviceId);
			// An id with no counter is ignored, so a completion without a matching start never
			// makes a count negative.
			if(pso_UseCount != null) {
				pso_UseCount.use_count--;
				if(pso_UseCount.use_count == 0) {
					hm_services.remove(pstr_serviceId);
				}
			}
		}
	}
	
	/**
	 * The use is counted before listeners are told, so an availability change raised from inside a
	 * start callback is already forwarded for this service.
	 */
	void fireFileDownloadStartedEvent(ServiceFileCastEvent pso_event) {
		serviceUse(pso_event);
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileDownloadStart(pso_event);
				} catch (Exception pso_exception) {
			    	handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileDownloadCancelledEvent(ServiceFileCastEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileDownloadCancelled(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileDownloadProgressEvent(ServiceFileDownloadProgressEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileDownloadProgress(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileDownloadFailedEvent(ServiceFileDownloadFailEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileDownloadFailed(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileDownloadStoppedEvent(ServiceFileDownloadStopEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileDownloadStopped(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	/**
	 * The use is released before listeners are told, so once the last download for a service
	 * completes, its availability changes are no longer forwarded, even to those listeners. In
	 * this class only this event releases a use.
	 */
	void fireFileDownloadCompletedEvent(ServiceFileCastEvent pso_event) {
		serviceUnuse(pso_event);
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileDownloadCompleted(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}

	void fireFileFecDecodingStartedEvent(ServiceFileCastEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fecDecodingStarted(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileFecDecodingEndedEvent(ServiceFileCastEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fecDecodingEnded(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileRepairByApplicationEvent(ServiceFileCastEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileRepairByApplication(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileRepairExpectedEvent(ServiceFileCastEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileRepairExpected(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileRepairCancelledEvent(ServiceFileCastEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileRepairCancelled(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	void fireFileRepairStartedEvent(ServiceFileCastEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.fileRepairStarted(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}
	
	/**
	 * Private, so the only way to reach this method is through the use-count check above.
	 */
	private void fireFileServiceAvailabilityChangeEvent(ServiceAvailabilityChangeEvent pso_event) {
		synchronized(all_service_filecast_listeners) {
			for (IServiceFileCastingListener pso_listener : all_service_filecast_listeners) {
				try {
					pso_listener.serviceAvailabilityChanged(pso_event);
				} catch (Exception pso_exception) {
	        		handleException(pso_exception);
				}
			}
		}
	}

}
