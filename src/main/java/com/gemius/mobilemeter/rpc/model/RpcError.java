package com.gemius.mobilemeter.rpc.model;

public class RpcError {
    private int code;
    private String message;

    @Override
    public String toString() {
        return "RpcError{code=" + code + ", message=" + message + "}";
    }
}
