package com.gemius.mobilemeter.modules.web.rpc;

import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.rpc.model.RpcResponse;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.JsonRpcClient;

public class GemiusRpcClient extends JsonRpcClient {

    public GemiusRpcClient(URL url) {
        super(url);
    }

    public RpcResponse<GetConfigResponse, GemiusRpcError> getConfig(User user) throws IOException {
        return call("getConfig", userParams(user),
                new TypeToken<RpcResponse<GetConfigResponse, GemiusRpcError>>() {}.getType());
    }

    public RpcResponse<List<GetActionsResponseItem>, GemiusRpcError> getActions(User user, String language, String sdk,
            Boolean accessibility, boolean consent) throws IOException {
        Map<String, Object> params = userParams(user);
        params.put("language", language);
        params.put("sdk", sdk);
        params.put("accessibility", accessibility);
        params.put("consent", consent);
        return call("getActions", params,
                new TypeToken<RpcResponse<List<GetActionsResponseItem>, GemiusRpcError>>() {}.getType());
    }

    private static Map<String, Object> userParams(User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("identifier", user.getIdentifier());
        params.put("panelist", user.getPanelist());
        params.put("ticket", user.getTicket());
        return params;
    }
}
