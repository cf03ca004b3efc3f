package unnamed;

import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.modules.web.WebAction;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class RpcTask extends WebActionTask {
    private static final String DEFAULT_RPC_URL = "https://rpc-host.example/mobile-rpc";

    public RpcTask(WebAction action, TaskContext taskContext) {
        super(action, taskContext);
    }

    @Override
    public abstract void doWork();

    protected static URL buildRpcUrl(User currentUser) {
        String urlStr = (currentUser.getRpc() != null) ? currentUser.getRpc() : DEFAULT_RPC_URL;
        urlStr = urlStr.replaceFirst("/rpc\\z", "/mobile-rpc");

        URL url;

        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            try {
                url = new URL(DEFAULT_RPC_URL);
            } catch (MalformedURLException e1) {
                AppLog.error("n7.PollingTask", "Hardcoded url is somehow invalid: " + DEFAULT_RPC_URL, e);
                url = null;
            }
        }

        return url;
    }
}
