package com.gemius.mobilemeter.modules;

/** An action of one type; two actions of one type are equal. */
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
    public boolean equals(Object o) {
        return o instanceof Action && actionType == ((Action) o).actionType;
    }

    @Override
    public int hashCode() {
        return actionType == null ? 0 : actionType.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + actionType + "}";
    }
}
