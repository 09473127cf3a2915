/*
 * Acts as the engine-side event hub: it holds five separate listener registries (connection,
 * registration, engine, signal and modem) with package-private fire methods that deliver each kind
 * of event, plus one helper that pushes server and registration settings to a concrete subclass
 * through two abstract setters. Every registry follows the same pattern: add and remove
 * synchronize on the list, and each fire method holds that lock for its whole loop, calls
 * listeners in registration order, and passes any Exception a listener throws to the inherited
 * handleException so the rest still get the event. The registries are independent, so a broadcast
 * on one never blocks registration on another.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.IMspEngine;
import com.galtenex.msp.MspException;
import com.galtenex.msp.MspRegistrationParameters;
import com.galtenex.msp.event.connection.ConnectionEvent;
import com.galtenex.msp.event.connection.DisconnectionEvent;
import com.galtenex.msp.event.connection.IMspConnectionListener;
import com.galtenex.msp.event.connection.ProtocolErrorEvent;
import com.galtenex.msp.event.engine.EngineSoftwareUpdateEvent;
import com.galtenex.msp.event.engine.IEngineListener;
import com.galtenex.msp.event.modem.IModemListener;
import com.galtenex.msp.event.modem.ModemEvent;
import com.galtenex.msp.event.modem.ModemTypeEvent;
import com.galtenex.msp.event.registration.IRegistrationListener;
import com.galtenex.msp.event.registration.RegistrationErrorEvent;
import com.galtenex.msp.event.registration.RegistrationEvent;
import com.galtenex.msp.event.signal.CellInfoEvent;
import com.galtenex.msp.event.signal.ISignalListener;
import com.galtenex.msp.event.signal.SAIListEvent;
import com.galtenex.msp.event.signal.SignalCoverageEvent;
import com.galtenex.msp.event.signal.SignalInformationEvent;
import com.galtenex.msp.event.signal.SignalStrengthEvent;

import java.net.URL;
import java.util.ArrayList;

abstract class MspModuleEngine extends MspAbstractModule implements IMspEngine {

    /**
     * Abstract hook for the subclass; in this class its boolean result is used only by
     * setConnectionInformation, which folds it into its own return value.
     */
    protected abstract boolean setServer(URL server);

    /**
     * Called unconditionally by setConnectionInformation, even with a null request, so an
     * implementation receives whatever registrationParameters the caller passed.
     */
    protected abstract boolean setRegistrationInformation(MspRegistrationParameters request);

    // connection handling

    private ArrayList<IMspConnectionListener> all_connection_listeners = new ArrayList<IMspConnectionListener>();
    
    /**
     * The connection list is locked for the whole loop; a listener that adds or removes a
     * connection listener from inside this callback re-enters the lock on the same thread and
     * changes the list mid-iteration, and the iterator's ConcurrentModificationException is thrown
     * outside the try, so it escapes.
     */
    void fireMspConnectedEvent(ConnectionEvent event) {
        synchronized (all_connection_listeners) {
            for (IMspConnectionListener listener : all_connection_listeners) {
                try {
                    listener.connected(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
	/**
	 * Connected, disconnected and protocol-error events share one listener list and one lock, so
	 * when fired from a single thread they reach each listener in the order they were fired.
	 */
	void fireMspDisconnectedEvent(DisconnectionEvent event) {
	    synchronized (all_connection_listeners) {
	        for (IMspConnectionListener listener : all_connection_listeners) {
	            try {
	                listener.disconnected(event);
	            } catch (Exception e) {
	                handleException(e);
	            }
	        }
	    }
	}
	
	void fireMspProtocolErrorEvent(ProtocolErrorEvent event) {
	    synchronized (all_connection_listeners) {
	        for (IMspConnectionListener listener : all_connection_listeners) {
	            try {
	                listener.protocolError(event);
	            } catch (Exception e) {
	                handleException(e);
	            }
	        }
	    }
	}
	
    @Override
    public void addConnectionListener(IMspConnectionListener listener) {
        // There is no null or duplicate check; a listener added twice receives every connection
        // event twice and needs two removals.
        synchronized (all_connection_listeners) {
            all_connection_listeners.add(listener);
        }
    }
    
    @Override
    public void removeConnectionListener(IMspConnectionListener listener) {
        synchronized (all_connection_listeners) {
            all_connection_listeners.remove(listener);
        }
    }


    /**
     * Returns true when at least one of the two setters reported true, and false when both
     * reported false or when the server was skipped and registration reported false.
     */
    protected boolean setConnectionInformation(URL engineServer, MspRegistrationParameters registrationParameters) throws MspException {
        boolean connectionParamSet = false;
        // With a null server, setServer is not called at all and only the registration information
        // is applied.
        if (engineServer != null) {
            boolean success = setServer(engineServer);
            connectionParamSet = connectionParamSet || success;
        }
        // The setter runs before the OR rather than inside it, so registration information is
        // always applied even after setServer returned true; inside the OR, short-circuit
        // evaluation would skip it.
        boolean success = setRegistrationInformation(registrationParameters);
        // Example: setServer returning true and setRegistrationInformation returning false gives
        // true; a null server with setRegistrationInformation returning false gives false.
        connectionParamSet = connectionParamSet || success;
        return connectionParamSet;
    }

	// registration handling

    private ArrayList<IRegistrationListener> all_registration_listeners = new ArrayList<IRegistrationListener>();
    
    @Override
    public void addRegistrationListener(IRegistrationListener listener) {
       // Registration listeners have their own list and lock, separate from connection listeners,
       // so registering here never waits for a connection broadcast.
       synchronized (all_registration_listeners) {
            all_registration_listeners.add(listener);
        }
    }
    
    @Override
    public void removeRegistrationListener(IRegistrationListener listener) {
        synchronized (all_registration_listeners) {
            all_registration_listeners.remove(listener);
        }
    }
    
	/**
	 * Started, succeed, not-allowed and error events all go to the same registration listeners;
	 * only the error variant takes a RegistrationErrorEvent.
	 */
	void fireRegistrationStartedEvent(RegistrationEvent event) {
	    synchronized (all_registration_listeners) {
            for (IRegistrationListener listener : all_registration_listeners) {
                try {
                    listener.registrationStarted(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}
        
	void fireRegistrationSucceedEvent(RegistrationEvent event) {
	    synchronized (all_registration_listeners) {
            for (IRegistrationListener listener : all_registration_listeners) {
                try {
                    listener.registrationSucceed(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}
        
	void fireRegistrationNotAllowedEvent(RegistrationEvent event) {
	    synchronized (all_registration_listeners) {
            for (IRegistrationListener listener : all_registration_listeners) {
                try {
                    listener.registrationNotAllowed(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}

	void fireRegistrationErrorEvent(RegistrationErrorEvent event) {
	    synchronized (all_registration_listeners) {
            for (IRegistrationListener listener : all_registration_listeners) {
                try {
                    listener.registrationError(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}

	// engine handling
	
	private   ArrayList<IEngineListener> all_engine_listeners = new ArrayList<IEngineListener>();
	
	@Override
	public void addEngineListener(IEngineListener listener) {
	    // The only fire method for this list is fireSoftwareUpdateEvent, so engine listeners here
	    // receive just the software update notice.
	    synchronized (all_engine_listeners) {
	        all_engine_listeners.add(listener);
	    }
	}
	
	@Override
	public void removeEngineListener(IEngineListener listener) {
	    synchronized (all_engine_listeners) {
	        all_engine_listeners.remove(listener);
	    }
	}
	
	void fireSoftwareUpdateEvent(EngineSoftwareUpdateEvent event) {
        synchronized (all_engine_listeners) {
            // Only Exception is caught; an Error from a listener leaves the loop, and the
            // listeners after it miss the update notice.
            for (IEngineListener listener : all_engine_listeners) {
                try {
                    listener.softwareUpdateAvailable(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}

	// signal handling
	
	private ArrayList<ISignalListener> all_signal_listeners = new ArrayList<ISignalListener>();
    
    @Override
    public void addSignalListener(ISignalListener listener) {
       // Signal listeners receive five kinds of notification (strength, coverage, information, SAI
       // list and cell info), all dispatched under this one list lock.
       synchronized (all_signal_listeners) {
            all_signal_listeners.add(listener);
        }
    }
    
    @Override
    public void removeSignalListener(ISignalListener listener) {
        synchronized (all_signal_listeners) {
            all_signal_listeners.remove(listener);
        }
    }
    
	/**
	 * A slow notifySignalStrength implementation holds the signal lock, which delays the other
	 * signal fire methods and any add or remove of signal listeners until it returns.
	 */
	void fireSignalStrengthEvent(SignalStrengthEvent event) {
	    synchronized (all_signal_listeners) {
            for (ISignalListener listener : all_signal_listeners) {
                try {
                    listener.notifySignalStrength(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}
	
	void fireSignalCoverageEvent(SignalCoverageEvent event) {
	    synchronized (all_signal_listeners) {
            for (ISignalListener listener : all_signal_listeners) {
                try {
                    listener.notifySignalCoverage(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}
	
	void fireSignalInformationEvent(SignalInformationEvent event) {
	    synchronized (all_signal_listeners) {
            for (ISignalListener listener : all_signal_listeners) {
                try {
                    listener.notifySignalInformation(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}
	
	void fireSAIListEvent(SAIListEvent event) {
	    synchronized (all_signal_listeners) {
            for (ISignalListener listener : all_signal_listeners) {
                try {
                    listener.notifySAIList(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}
	
	void fireCellInfoEvent(CellInfoEvent event) {
	    synchronized (all_signal_listeners) {
            for (ISignalListener listener : all_signal_listeners) {
                try {
                    listener.notifyCellInfo(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
	}

	// modem handling
	
	private ArrayList<IModemListener> all_modem_listeners = new ArrayList<IModemListener>();
    
    @Override
    public void addModemListener(IModemListener listener) {
        // Modem listeners form the last independent registry; the six fire methods below share
        // this list and its lock.
        synchronized (all_modem_listeners) {
            all_modem_listeners.add(listener);
        }
    }
    
    @Override
    public void removeModemListener(IModemListener listener) {
        // Removes only the first equal entry; removing a listener that was never added does
        // nothing.
        synchronized (all_modem_listeners) {
            all_modem_listeners.remove(listener);
        }
    }
    
    void fireModemEnabledEvent(ModemEvent event) {
        synchronized (all_modem_listeners) {
            for (IModemListener listener : all_modem_listeners) {
                try {
                    listener.modemEnabled(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireModemDisabledEvent(ModemEvent event) {
        synchronized (all_modem_listeners) {
            for (IModemListener listener : all_modem_listeners) {
                try {
                    listener.modemDisabled(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireModemNoDeviceEvent(ModemEvent event) {
        synchronized (all_modem_listeners) {
            for (IModemListener listener : all_modem_listeners) {
                try {
                    listener.modemNoDevice(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireModemDeviceOffEvent(ModemEvent event) {
        synchronized (all_modem_listeners) {
            for (IModemListener listener : all_modem_listeners) {
                try {
                    listener.modemDeviceOff(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    void fireModemMaxUEReachedEvent(ModemEvent event) {
        synchronized (all_modem_listeners) {
            for (IModemListener listener : all_modem_listeners) {
                try {
                    listener.modemMaxUEReached(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
    
    /**
     * This is the only modem broadcast that takes a ModemTypeEvent; the other five pass a plain
     * ModemEvent.
     */
    void fireModemTypeEvent(ModemTypeEvent event) {
        synchronized (all_modem_listeners) {
            for (IModemListener listener : all_modem_listeners) {
                try {
                    listener.modemType(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
	
}
