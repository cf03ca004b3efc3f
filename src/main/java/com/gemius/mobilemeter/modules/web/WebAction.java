package com.gemius.mobilemeter.modules.web;

import com.gemius.mobilemeter.modules.Action;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.web.data.GemiusWebResponse;

/** An action of a web type; OPEN_BROWSER carries the response whose URL it opens. */
public class WebAction extends Action {
    private static final long serialVersionUID = 1L;

    private final GemiusWebResponse response;

    public WebAction(ActionType type) {
        this(type, null);
    }

    public WebAction(ActionType type, GemiusWebResponse response) {
        super(type);
        this.response = response;
    }

    public GemiusWebResponse getResponse() {
        return response;
    }
}
