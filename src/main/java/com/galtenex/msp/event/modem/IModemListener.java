package com.galtenex.msp.event.modem;

/**
 * Modem state reported by the MSP engine.
 */
public interface IModemListener {
	void modemEnabled(ModemEvent event);
	void modemDisabled(ModemEvent event);
	void modemNoDevice(ModemEvent event);
	void modemDeviceOff(ModemEvent event);
	void modemMaxUEReached(ModemEvent event);
	void modemType(ModemTypeEvent event);
}
