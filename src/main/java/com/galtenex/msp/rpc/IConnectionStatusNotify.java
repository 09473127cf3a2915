package com.galtenex.msp.rpc;

/**
 * Receiver of the connection status of an RpcHttpJson.
 */
public interface IConnectionStatusNotify {
}
