package com.gemius.mobilemeter.modules;

/** An action of one type. */
public class Action implements IAction {
    private static final long serialVersionUID = 1L;

    private final ActionType actionType;

    public Action(ActionType actionType) {
        this.actionType = actionType;
    }

    @Override
    public ActionType getActionType() {
        return actionType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + actionType + "}";
    }
}
