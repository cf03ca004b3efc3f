package com.gemius.mobilemeter.exception;

public class UserNotPresentException extends Exception {
    public UserNotPresentException(String message) {
        super(message);
    }
}
