/*
 * Holds a fixed interval in milliseconds and gives the time something is due by adding that
 * interval to a start time.
 */
package com.gemius.mobilemeter.scheduler.time;

import java.io.Serializable;

/** A fixed interval after a given time. */
public class SchedulerTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long intervalMillis;

    public SchedulerTime(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getInvokeTime(long from) {
        return from + intervalMillis;
    }

    @Override
    public String toString() {
        // Whole seconds, truncated: 1500 ms prints as "1s".
        return (intervalMillis / 1000) + "s";
    }
}
