package com.gemius.mobilemeter.scheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.IAction;
import com.gemius.mobilemeter.modules.web.WebAction;

import java.io.Serializable;

import unnamed.IntentFactory;

/**
 * A GemiusService intent that can be stored: its intent action and the action it carries. Equal
 * and ordered by the intent action, then by the web response URL of a WebAction, so two plain
 * actions of one type are one alarm while distinct web actions stay apart.
 */
public class GemiusPendingIntent implements Serializable, Comparable<GemiusPendingIntent> {
    private static final long serialVersionUID = 1L;

    private final String intentAction;
    private final ActionType reason;
    private final IAction action;
    private Long time;

    public GemiusPendingIntent(Intent intent, ActionType reason) {
        this.intentAction = intent.getAction();
        this.reason = reason;
        this.action = actionOf(intent);
    }

    public GemiusPendingIntent(IAction action) {
        this.intentAction = action.getActionType().getIntentAction();
        this.reason = action.getActionType();
        this.action = action;
    }

    public GemiusPendingIntent(Intent intent) {
        this.intentAction = intent.getAction();
        this.action = actionOf(intent);
        this.reason = action == null ? null : action.getActionType();
    }

    public ActionType getReason() {
        return reason;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getIntentAction() {
        return intentAction;
    }

    public PendingIntent getPendingForService() {
        Context context = GemiusApplication.getAppContext();
        Intent intent = IntentFactory.createServiceIntent(context);
        intent.setAction(intentAction);
        if (action != null) {
            intent.putExtra("arg_action", action);
        }
        // the request code keeps apart intents that differ only in their extras
        return PendingIntent.getService(context, key().hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent getPendingForServiceOrBroadcast() {
        return getPendingForService();
    }

    @Override
    public int compareTo(GemiusPendingIntent other) {
        return key().compareTo(other.key());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GemiusPendingIntent && key().equals(((GemiusPendingIntent) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    private String key() {
        String url = "";
        if (action instanceof WebAction && ((WebAction) action).getResponse() != null) {
            url = ((WebAction) action).getResponse().getUrl();
        }
        return intentAction + "|" + url;
    }

    // the action under "arg_action", else a new one for the intent action
    private static IAction actionOf(Intent intent) {
        Serializable extra = intent.getSerializableExtra("arg_action");
        if (extra instanceof IAction) {
            return (IAction) extra;
        }
        return ActionType.getAction(intent.getAction());
    }
}
