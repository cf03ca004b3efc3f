package com.gemius.mobilemeter.modules.web.rpc;

import java.util.Map;

/**
 * Result of "getConfig": interval in seconds per action name (ActionType names), for the Active
 * and for the Normal scheduler state. Either map may be missing.
 */
public class GetConfigResponse {
    private Map<String, Long> active;
    private Map<String, Long> normal;

    public Map<String, Long> getActive() {
        return active;
    }

    public Map<String, Long> getNormal() {
        return normal;
    }
}
