package com.gemius.mobilemeter.receiver;

public class MalformedReferrerException extends Exception {
    public MalformedReferrerException(String message) {
        super(message);
    }
}
