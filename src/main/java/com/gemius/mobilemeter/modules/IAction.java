package com.gemius.mobilemeter.modules;

import java.io.Serializable;

public interface IAction extends Serializable {
    ActionType getActionType();
}
