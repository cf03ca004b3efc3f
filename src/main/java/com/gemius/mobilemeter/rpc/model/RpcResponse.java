package com.gemius.mobilemeter.rpc.model;

/**
 * A JSON-RPC 2.0 response, as read by Gson: either a result or an error.
 */
public class RpcResponse<R, E extends RpcError> {
    private String id;
    private R result;
    private E error;

    public R getResult() {
        return result;
    }

    public E getError() {
        return error;
    }
}
