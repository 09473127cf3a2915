/*
 * Only subscribes and unsubscribes file-casting service listeners; there are no open or close
 * calls.
 */
package com.galtenex.msp;

import com.galtenex.msp.event.service.IServiceFileCastingListener;

/**
 * File-casting services of the engine.
 */
public interface IMspFileCastingManager {
	void addServiceFileCastingListener(IServiceFileCastingListener listener);
	void removeServiceFileCastingListener(IServiceFileCastingListener listener);
}
