package unnamed;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.modules.web.WebAction;
import com.gemius.mobilemeter.modules.web.rpc.GemiusRpcClient;
import com.gemius.mobilemeter.modules.web.rpc.GemiusRpcError;
import com.gemius.mobilemeter.modules.web.rpc.GetConfigResponse;
import com.gemius.mobilemeter.rpc.model.RpcError;
import com.gemius.mobilemeter.rpc.model.RpcResponse;

import java.io.IOException;
import java.net.URL;

public class GetConfigTask extends RpcTask {
    private static final String TAG = "n7.GetConfigTask";

    private GetConfigResponse config;

    public GetConfigTask(WebAction action, TaskContext taskContext) {
        super(action, taskContext);
    }

    public GetConfigResponse getConfig() {
        return config;
    }

    @Override
    public synchronized void doWork() {
        User currentUser = AudienceUserManager.getCurrentUser();
        URL url = buildRpcUrl(currentUser);

        AppLog.info(TAG, "Using RPC url: " + url);

        GemiusRpcClient rpcClient = new GemiusRpcClient(url);
        RpcResponse<GetConfigResponse, GemiusRpcError> rpcResponse;

        try {
            rpcResponse = rpcClient.getConfig(currentUser);
            RpcError error = rpcResponse.getError();

            if (error != null) {
                AppLog.error(TAG, "RPC error: " + error);
            }
        } catch (IOException e) {
            notifyFailure(this, e);
            return;
        }

        config = rpcResponse.getResult();

        if (config != null) {
            notifySuccess(this);
        } else {
            notifyFailure(this, new Exception(String.valueOf(rpcResponse.getError())));
        }
    }
}
