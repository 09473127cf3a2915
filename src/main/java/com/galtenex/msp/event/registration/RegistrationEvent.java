package com.galtenex.msp.event.registration;

/**
 * Sent to registration listeners while the application registers with the MSP engine.
 */
public class RegistrationEvent {
}
