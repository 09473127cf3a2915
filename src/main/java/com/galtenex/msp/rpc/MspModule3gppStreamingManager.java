/*
 * Keeps a registry of 3GPP streaming listeners and broadcasts the outcome of opening and closing a
 * streaming service to them, while the opening and closing themselves are left abstract for a
 * concrete subclass. Registration and every broadcast synchronize on the same list, so a broadcast
 * sees a stable set of listeners and a concurrent add or remove waits until it finishes. Each
 * broadcast calls listeners in registration order and hands any Exception a listener throws to the
 * inherited handleException before moving on to the next listener.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.IMsp3gppStreamingManager;
import com.galtenex.msp.MspException;
import com.galtenex.msp.event.service.IService3gppStreamingListener;
import com.galtenex.msp.event.service.Service3gppStreamingEvent;
import com.galtenex.msp.event.service.Service3gppStreamingOpenedEvent;

import java.util.ArrayList;

abstract class MspModule3gppStreamingManager extends MspAbstractModule implements IMsp3gppStreamingManager {

    /**
     * Keeps listeners in registration order and keeps duplicates, so a listener added twice is
     * called twice per event; the list itself is also the lock object for every method below.
     */
    private ArrayList<IService3gppStreamingListener> all_3gppStreaming_listeners = new ArrayList<IService3gppStreamingListener>();
    
    @Override
    public abstract void open3gppStreamingService(String uri) throws MspException;

    @Override
    public abstract void close3gppStreamingService(String uri) throws MspException;
    
    @Override
    public void addService3gppStreamingListener(IService3gppStreamingListener listener) {
        synchronized (all_3gppStreaming_listeners) {
            all_3gppStreaming_listeners.add(listener);
        }
    }
    
    @Override
    public void removeService3gppStreamingListener(IService3gppStreamingListener listener) {
        synchronized (all_3gppStreaming_listeners) {
            // ArrayList.remove drops only the first equal entry, so a listener added twice must be
            // removed twice; removing a listener that was never added does nothing.
            all_3gppStreaming_listeners.remove(listener);
        }
    }

    public void fireStreaming3gppServiceOpened(Service3gppStreamingOpenedEvent event) {
        synchronized (all_3gppStreaming_listeners) {
            // The lock is held across all callbacks, so a listener that adds or removes a listener
            // on this same thread re-enters the lock and changes the list mid-loop; the iterator's
            // ConcurrentModificationException is then raised outside the try and escapes.
            for (IService3gppStreamingListener listener : all_3gppStreaming_listeners) {
                try {
                    listener.service3gppStreamingOpened(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }

    public void fireStreaming3gppServiceAlreadyOpened(Service3gppStreamingOpenedEvent event) {
        synchronized (all_3gppStreaming_listeners) {
            for (IService3gppStreamingListener listener : all_3gppStreaming_listeners) {
                try {
                    listener.service3gppStreamingAlreadyOpened(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }

    public void fireStreaming3gppServiceClosed(Service3gppStreamingEvent event) {
        synchronized (all_3gppStreaming_listeners) {
            for (IService3gppStreamingListener listener : all_3gppStreaming_listeners) {
                try {
                    listener.service3gppStreamingClosed(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }

    public void fireStreaming3gppServiceAlreadyClosed(Service3gppStreamingEvent event) {
        synchronized (all_3gppStreaming_listeners) {
            for (IService3gppStreamingListener listener : all_3gppStreaming_listeners) {
                try {
                    listener.service3gppStreamingAlreadyClosed(event);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
    }
}
