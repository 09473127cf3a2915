package com.galtenex.msp;

import com.galtenex.msp.rpc.MspEngine;
import com.galtenex.msp.rpc.MspStreamingManager;
import com.galtenex.msp.rpc.RpcHttpJson;

/**
 * Entry point of the library: one engine and one streaming manager that talk to the MSP server
 * over the same JSON-RPC connection.
 */
public class MspControl {
	private static MspControl instance;

	private final IMspEngine engine;
	private final IMspStreamingManager streaming_manager;

	private MspControl() {
		final RpcHttpJson rpc = new RpcHttpJson();
		engine = new MspEngine(rpc);
		streaming_manager = new MspStreamingManager(rpc);
	}

	public static synchronized MspControl getInstance() {
		if (instance == null) {
			instance = new MspControl();
		}
		return instance;
	}

	public IMspEngine getEngineInterface() {
		return engine;
	}

	public IMspStreamingManager getStreamingManagerInterface() {
		return streaming_manager;
	}
}
