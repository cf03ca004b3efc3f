package com.gemius.mobilemeter.modules.web.data;

import com.gemius.mobilemeter.modules.web.rpc.GetActionsResponseItem;

import java.io.Serializable;

/**
 * A URL to open, as returned by "getActions". Kept with pending actions, hence Serializable.
 */
public class GemiusWebResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String url;

    private GemiusWebResponse(String url) {
        this.url = url;
    }

    public static GemiusWebResponse fromGetActionsResponseItem(GetActionsResponseItem item) {
        return new GemiusWebResponse(item.getUrl());
    }

    public String getUrl() {
        return url;
    }
}
