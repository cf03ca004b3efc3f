package com.gemius.mobilemeter.exception;

public class UserNotAgreedException extends Exception {
    public UserNotAgreedException(String message) {
        super(message);
    }
}
