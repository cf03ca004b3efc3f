package com.gemius.mobilemeter.exception;

public class InternetConnectionException extends Exception {
    public InternetConnectionException(String message) {
        super(message);
    }
}
