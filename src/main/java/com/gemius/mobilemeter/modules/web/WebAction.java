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

    private String getUrl() {
        return response == null ? null : response.getUrl();
    }

    // equal by type and by the response's URL, so distinct URLs wait as distinct actions
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WebAction) || !super.equals(o)) {
            return false;
        }
        String url = getUrl();
        String otherUrl = ((WebAction) o).getUrl();
        return url == null ? otherUrl == null : url.equals(otherUrl);
    }

    @Override
    public int hashCode() {
        String url = getUrl();
        return 31 * super.hashCode() + (url == null ? 0 : url.hashCode());
    }
}
