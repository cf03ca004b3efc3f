package com.gemius.mobilemeter.application;

/** Names of the values the panel app keeps; each is also the name of its file. */
public enum PreferencesField {
    PendingIntentMap,
    SchedulerPersistentAlarms,
    SchedulerLastSuccess,
    NextForcedUpdate,
    CurrentUser
}
