package com.gemius.mobilemeter.exception;

public class DataNotReadyException extends Exception {
    public DataNotReadyException(String message) {
        super(message);
    }
}
