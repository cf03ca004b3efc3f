package com.gemius.mobilemeter.modules;

public enum ActionType {
    WIFI,
    GET_CONFIG,
    GET_ACTIONS,
    OPEN_BROWSER;

    private static final String ACTION_PREFIX = "com.gemius.netpanel.action.";

    public String getIntentAction() {
        return ACTION_PREFIX + name();
    }

    // a new action of the type with this intent action, or null
    public static Action getAction(String intentAction) {
        for (ActionType type : values()) {
            if (type.getIntentAction().equals(intentAction)) {
                return new Action(type);
            }
        }
        return null;
    }
}
