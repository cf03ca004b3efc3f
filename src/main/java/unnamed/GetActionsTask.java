package unnamed;

import android.content.Context;

import com.gemius.mobilemeter.UserPermissionController;
import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.modules.web.WebAction;
import com.gemius.mobilemeter.modules.web.data.GemiusWebResponse;
import com.gemius.mobilemeter.modules.web.rpc.GemiusRpcClient;
import com.gemius.mobilemeter.modules.web.rpc.GemiusRpcError;
import com.gemius.mobilemeter.modules.web.rpc.GetActionsResponseItem;
import com.gemius.mobilemeter.rpc.model.RpcError;
import com.gemius.mobilemeter.rpc.model.RpcResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GetActionsTask extends RpcTask {
    private static final String TAG = "n7.GetActionsTask";

    private List<GemiusWebResponse> responses;

    public GetActionsTask(WebAction action, TaskContext taskContext) {
        super(action, taskContext);
    }

    private static Boolean queryPermission(Context context) {
        if (!UserPermissionController.isAccessibilitySdkSupported()) {
            return null;
        }

        return UserPermissionController.isAccessibilityServiceEnabled(context);
    }

    private static String getSdkVersion() {
        return SdkConfig.getSdkVersion();
    }

    private static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    private static boolean hasUserConsent(Context context) {
        return !UserPermissionController.isUsageSdkSupported() || UserPermissionController.hasAppUsagePermission(context);
    }

    public List<GemiusWebResponse> getResponses() {
        return responses;
    }

    @Override
    public synchronized void doWork() {
        BrowserHelper.cancelAll();
        User currentUser = AudienceUserManager.getCurrentUser();
        URL url = buildRpcUrl(currentUser);

        AppLog.info(TAG, "Using RPC url: " + url);

        GemiusRpcClient rpcClient = new GemiusRpcClient(url);
        Context context = GemiusApplication.getAppContext();
        String language = getLanguage(context);
        String sdk = getSdkVersion();
        Boolean accessibility = queryPermission(context);
        boolean hasUserConsent = hasUserConsent(context);
        RpcResponse<List<GetActionsResponseItem>, GemiusRpcError> rpcResponse;

        try {
            rpcResponse = rpcClient.getActions(currentUser, language, sdk, accessibility, hasUserConsent);
            RpcError error = rpcResponse.getError();

            if (error != null) {
                AppLog.error(TAG, "RPC error: " + error);
            }
        } catch (IOException e) {
            notifyFailure(this, e);
            return;
        }

        List<GetActionsResponseItem> result = rpcResponse.getResult();

        if (result != null) {
            this.responses = convertResponses(result);
            notifySuccess(this);
        } else {
            notifyFailure(this, new Exception(String.valueOf(rpcResponse.getError())));
        }
    }

    private ArrayList<GemiusWebResponse> convertResponses(List<GetActionsResponseItem> result) {
        ArrayList<GemiusWebResponse> r = new ArrayList<>(result.size());

        for (GetActionsResponseItem item : result) {
            r.add(GemiusWebResponse.fromGetActionsResponseItem(item));
        }

        return r;
    }
}
