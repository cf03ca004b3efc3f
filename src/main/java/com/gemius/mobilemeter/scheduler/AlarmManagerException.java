package com.gemius.mobilemeter.scheduler;

public class AlarmManagerException extends Exception {
    public AlarmManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlarmManagerException(Throwable cause) {
        super(cause);
    }
}
