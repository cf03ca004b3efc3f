package com.gemius.mobilemeter.scheduler;

/** Active while the screen is on, Normal while it is off. */
public enum SchedulerState {
    Active,
    Normal
}
