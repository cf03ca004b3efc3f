package com.gemius.mobilemeter.scheduler;

import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.web.rpc.GetConfigResponse;
import com.gemius.mobilemeter.scheduler.time.SchedulerTime;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** Interval of each periodic action per scheduler state. */
public class SchedulerConfiguration {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private final Map<SchedulerState, Map<ActionType, SchedulerTime>> times = new EnumMap<>(SchedulerState.class);

    // defaults; Normal (screen off) runs half as often as Active
    public SchedulerConfiguration() {
        put(SchedulerState.Active, ActionType.WIFI, 15 * MINUTE);
        put(SchedulerState.Active, ActionType.GET_CONFIG, 6 * HOUR);
        put(SchedulerState.Active, ActionType.GET_ACTIONS, 30 * MINUTE);
        put(SchedulerState.Normal, ActionType.WIFI, 30 * MINUTE);
        put(SchedulerState.Normal, ActionType.GET_CONFIG, 12 * HOUR);
        put(SchedulerState.Normal, ActionType.GET_ACTIONS, 60 * MINUTE);
    }

    // intervals in seconds from the server; a missing map or key keeps the default
    public SchedulerConfiguration(GetConfigResponse response) {
        this();
        apply(SchedulerState.Active, response.getActive());
        apply(SchedulerState.Normal, response.getNormal());
    }

    // null when the action has no interval in that state
    public SchedulerTime getActionInvocationTime(ActionType type, SchedulerState state) {
        Map<ActionType, SchedulerTime> stateTimes = times.get(state);
        return stateTimes == null ? null : stateTimes.get(type);
    }

    // the action types that have an interval
    public Set<ActionType> getPeriodicActions() {
        Set<ActionType> result = EnumSet.noneOf(ActionType.class);
        for (Map<ActionType, SchedulerTime> stateTimes : times.values()) {
            result.addAll(stateTimes.keySet());
        }
        return result;
    }

    @Override
    public String toString() {
        return "SchedulerConfiguration" + times;
    }

    private void put(SchedulerState state, ActionType type, long intervalMillis) {
        Map<ActionType, SchedulerTime> stateTimes = times.get(state);
        if (stateTimes == null) {
            stateTimes = new EnumMap<>(ActionType.class);
            times.put(state, stateTimes);
        }
        stateTimes.put(type, new SchedulerTime(intervalMillis));
    }

    // only the actions that already have an interval take one from the server
    private void apply(SchedulerState state, Map<String, Long> seconds) {
        if (seconds == null) {
            return;
        }
        for (ActionType type : EnumSet.copyOf(times.get(state).keySet())) {
            Long value = seconds.get(type.name());
            if (value != null) {
                put(state, type, value * 1000);
            }
        }
    }
}
