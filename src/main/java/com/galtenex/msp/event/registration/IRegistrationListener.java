package com.galtenex.msp.event.registration;

/**
 * Registration of the application with the MSP engine.
 */
public interface IRegistrationListener {
	void registrationStarted(RegistrationEvent event);
	void registrationSucceed(RegistrationEvent event);
	void registrationNotAllowed(RegistrationEvent event);
	void registrationError(RegistrationErrorEvent event);
}
