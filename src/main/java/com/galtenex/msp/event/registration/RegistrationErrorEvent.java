package com.galtenex.msp.event.registration;

/**
 * Sent to registration listeners when the MSP engine reported an error on registration.
 */
public class RegistrationErrorEvent {
}
