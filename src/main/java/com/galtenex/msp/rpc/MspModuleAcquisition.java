/*
 * Keeps three independent listener registries, for acquisition progress, metadata changes and
 * bootstrap loading, and broadcasts events to each, while the start, stop and bootstrap-load
 * operations themselves are left abstract for a concrete subclass. Each registry is guarded by its
 * own list, so adding to one never waits on a broadcast through another. Events reach listeners
 * through the package-private fire methods; each walks its list under that list's lock in
 * registration order and passes any listener Exception to the inherited handleException before
 * continuing.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.IMspAcquisition;
import com.galtenex.msp.MspException;
import com.galtenex.msp.event.acquisition.AcquisitionCompletedEvent;
import com.galtenex.msp.event.acquisition.AcquisitionErrorEvent;
import com.galtenex.msp.event.acquisition.AcquisitionEvent;
import com.galtenex.msp.event.acquisition.AcquisitionProgressEvent;
import com.galtenex.msp.event.acquisition.IAcquisitionListener;
import com.galtenex.msp.event.acquisition.IMetadataListener;
import com.galtenex.msp.event.acquisition.MetadataEvent;
import com.galtenex.msp.event.bootstrap.BootstrapEvent;
import com.galtenex.msp.event.bootstrap.BootstrapFailureEvent;
import com.galtenex.msp.event.bootstrap.IBootstrapListener;

import java.util.ArrayList;

abstract class MspModuleAcquisition extends MspAbstractModule implements IMspAcquisition {

	/**
	 * Each of these lists doubles as its own lock, and no method here holds two of them at once,
	 * so events of different kinds can be delivered at the same time from different threads.
	 */
	private ArrayList<IAcquisitionListener> all_acquisition_listeners = new ArrayList<IAcquisitionListener>();
	private ArrayList<IMetadataListener> all_metadata_listeners = new ArrayList<IMetadataListener>();
	private ArrayList<IBootstrapListener> all_bootstrap_listeners = new ArrayList<IBootstrapListener>();

	
	// IMspAcquisition implementation

	@Override
	public abstract void acquisitionStart() throws MspException;
	@Override
	public abstract void acquisitionStop() throws MspException;
	@Override
	public abstract void acquisitionLoadBootstrap() throws MspException;

	@Override
	public void addAcquisitionListener(IAcquisitionListener listener) {
		synchronized (all_acquisition_listeners) {
			// There is no null or duplicate check: a duplicate is notified once per entry, and a
			// null entry makes each later broadcast hit a NullPointerException, which the
			// per-listener catch hands to handleException.
			all_acquisition_listeners.add(listener);
		}
	}
	
	@Override
	public void removeAcquisitionListener(IAcquisitionListener listener) {
		synchronized (all_acquisition_listeners) {
			// Removes only the first equal entry; a listener that is not present is ignored.
			all_acquisition_listeners.remove(listener);
		}
	}

    void fireAcquisitionStartedEvent(AcquisitionEvent event) {
        synchronized (all_acquisition_listeners) {
            // Only Exception is caught, so an Error thrown by a listener ends the loop and every
            // listener after it misses the event.
            for (IAcquisitionListener listener : all_acquisition_listeners) {
                try {
                    listener.acquisitionStarted(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireAcquisitionEndedEvent(AcquisitionEvent event) {
        synchronized (all_acquisition_listeners) {
            for (IAcquisitionListener listener : all_acquisition_listeners) {
                try {
                    listener.acquisitionEnded(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireAcquisitionProgressEvent(AcquisitionProgressEvent event) {
        synchronized (all_acquisition_listeners) {
            for (IAcquisitionListener listener : all_acquisition_listeners) {
                try {
                    listener.acquisitionProgress(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    /**
     * The parameter types keep this apart from fireAcquisitionEndedEvent: this one takes an
     * AcquisitionCompletedEvent and calls acquisitionSessionCompleted, the other takes a plain
     * AcquisitionEvent and calls acquisitionEnded.
     */
    void fireAcquisitionCompletedEvent(AcquisitionCompletedEvent event) {
        synchronized (all_acquisition_listeners) {
            for (IAcquisitionListener listener : all_acquisition_listeners) {
                try {
                    listener.acquisitionSessionCompleted(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireAcquisitionErrorEvent(AcquisitionErrorEvent event) {
        synchronized (all_acquisition_listeners) {
            for (IAcquisitionListener listener : all_acquisition_listeners) {
                try {
                    listener.acquisitionError(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
	
	@Override
	public void addMetadataListener(IMetadataListener listener) {
		// The metadata list has its own lock, so registering a metadata listener does not wait for
		// an acquisition or bootstrap broadcast in progress.
		synchronized (all_metadata_listeners) {
			all_metadata_listeners.add(listener);
		}
	}
	
	@Override
	public void removeMetadataListener(IMetadataListener listener) {
		synchronized (all_metadata_listeners) {
			all_metadata_listeners.remove(listener);
		}
	}
	
    void fireMetadataChangedEvent(MetadataEvent event) {
        synchronized (all_metadata_listeners) {
            for (IMetadataListener listener : all_metadata_listeners) {
                try {
                    listener.metadataChanged(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    @Override
    public void addBootstrapListener(IBootstrapListener listener) {
        synchronized (all_bootstrap_listeners) {
            all_bootstrap_listeners.add(listener);
        }
    }
    
    @Override
    public void removeBootstrapListener(IBootstrapListener listener) {
        synchronized (all_bootstrap_listeners) {
            all_bootstrap_listeners.remove(listener);
        }
    }
	
    /**
     * Load started, success and failure all go to the same bootstrap listeners under the same
     * lock; only the failure broadcast takes a BootstrapFailureEvent.
     */
    void fireBootstrapLoadStartedEvent(BootstrapEvent event) {
        synchronized (all_bootstrap_listeners) {
            for (IBootstrapListener listener : all_bootstrap_listeners) {
                try {
                    listener.loadStarted(event); 
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireBootstrapLoadSuccessEvent(BootstrapEvent event) {
        synchronized (all_bootstrap_listeners) {
            for (IBootstrapListener listener : all_bootstrap_listeners) {
                try {
                    listener.loadSuccess(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireBootstrapLoadFailedEvent(BootstrapFailureEvent event) {
        synchronized (all_bootstrap_listeners) {
            for (IBootstrapListener listener : all_bootstrap_listeners) {
                try {
                    listener.loadFailed(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }


}
