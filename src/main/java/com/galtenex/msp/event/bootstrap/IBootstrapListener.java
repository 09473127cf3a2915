/*
 * Start and success share BootstrapEvent, while failure gets its own event type.
 */
package com.galtenex.msp.event.bootstrap;

/**
 * Bootstrap loading.
 */
public interface IBootstrapListener {
	void loadStarted(BootstrapEvent event);
	void loadSuccess(BootstrapEvent event);
	void loadFailed(BootstrapFailureEvent event);
}
