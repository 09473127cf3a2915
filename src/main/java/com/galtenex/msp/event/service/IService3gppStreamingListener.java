/*
 * Callbacks for 3GPP streaming services; open and already-open both carry the opened event, close
 * and already-closed the plain one.
 */
package com.galtenex.msp.event.service;

/**
 * 3GPP streaming services at the MSP engine.
 */
public interface IService3gppStreamingListener {
	void service3gppStreamingOpened(Service3gppStreamingOpenedEvent event);
	void service3gppStreamingAlreadyOpened(Service3gppStreamingOpenedEvent event);
	void service3gppStreamingClosed(Service3gppStreamingEvent event);
	void service3gppStreamingAlreadyClosed(Service3gppStreamingEvent event);
}
