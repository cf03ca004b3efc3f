package com.gemius.mobilemeter.rpc.model;

/**
 * A JSON-RPC 2.0 request, as serialized by Gson.
 */
public class RpcCall {
    private final String jsonrpc = "2.0";
    private final String id;
    private final String method;
    private final Object params;

    public RpcCall(String id, String method, Object params) {
        this.id = id;
        this.method = method;
        this.params = params;
    }
}
