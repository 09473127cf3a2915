package com.galtenex.msp.event.bootstrap;

/**
 * Bootstrap loading state reported by the MSP engine.
 */
public class BootstrapEvent {
}
