package com.gemius.mobilemeter.modules.web.rpc;

/**
 * One entry of the "getActions" result.
 */
public class GetActionsResponseItem {
    private String url;

    public String getUrl() {
        return url;
    }
}
