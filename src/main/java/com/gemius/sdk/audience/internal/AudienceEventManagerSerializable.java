package com.gemius.sdk.audience.internal;

import android.content.SharedPreferences;

import java.io.Serializable;

import unnamed.AppUtils;
import unnamed.AudienceEventManager;
import unnamed.AudienceUtils;

/**
 * Audience manager whose state survives a restart. The manager itself holds receivers, a thread
 * and a timer, so only a snapshot of its flags and its queue are saved, each under its own key in
 * AudienceUtils.getPreferences().
 */
public class AudienceEventManagerSerializable extends AudienceEventManager implements Serializable {
    private static final String statePrefKey = "pref_audience_state";
    private static final String queuePrefKey = "pref_audience_queue";

    /**
     * Returns a manager with the saved flags and last send time, or null when nothing is saved.
     */
    public static AudienceEventManagerSerializable restoreState() {
        Object[] state = (Object[]) AudienceUtils.deserialize(AudienceUtils.getPreferences().getString(statePrefKey, null));
        if (state == null)
            return null;
        AudienceEventManagerSerializable manager = new AudienceEventManagerSerializable();
        manager.powerSavingMode = (Boolean) state[0];
        manager.lowBatteryState = (Boolean) state[1];
        manager.batteryHitCollectorHost = (String) state[2];
        manager.batteryScriptIdentifier = (String) state[3];
        manager.lastSendTime = (Long) state[4];
        return manager;
    }

    /**
     * Replaces the queue with the saved one, if any.
     */
    @Override
    public void loadEvents() {
        StateWrappers.QueueState saved = (StateWrappers.QueueState) AudienceUtils.deserialize(AudienceUtils.getPreferences().getString(queuePrefKey, null));
        if (saved != null && saved.queue != null)
            eventQueue = saved.queue;
    }

    /**
     * Saves the flags, the last send time and the queue. Callers hold this object's monitor.
     */
    @Override
    public void storeData() {
        Object[] state = { powerSavingMode, lowBatteryState, batteryHitCollectorHost, batteryScriptIdentifier, lastSendTime };
        SharedPreferences.Editor editor = AudienceUtils.getPreferences().edit();
        editor.putString(statePrefKey, AudienceUtils.serialize(state));
        editor.putString(queuePrefKey, AudienceUtils.serialize(new StateWrappers.QueueState(eventQueue)));
        AppUtils.commitOrApplyPreferences(editor);
    }
}
