package com.galtenex.msp.event.signal;

/**
 * Broadcast signal reported by the MSP engine.
 */
public interface ISignalListener {
	void notifySignalStrength(SignalStrengthEvent event);
	void notifySignalCoverage(SignalCoverageEvent event);
	void notifySignalInformation(SignalInformationEvent event);
	void notifySAIList(SAIListEvent event);
	void notifyCellInfo(CellInfoEvent event);
}
