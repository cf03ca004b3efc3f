package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.exception.DataNotReadyException;
import com.gemius.mobilemeter.exception.UserNotPresentException;
import com.gemius.mobilemeter.modules.web.WebAction;
import com.gemius.mobilemeter.modules.web.WebModule;
import com.gemius.mobilemeter.modules.web.data.GemiusWebResponse;

public class OpenBrowserTask extends WebActionTask {

    private GemiusWebResponse response;
    private BrowserInfo browserInfo;

    public OpenBrowserTask(TaskHost host, WebAction webAction, WebModule webModule) {
        super(webAction, webModule);
        this.response = webAction.getResponse();
        this.browserInfo = BrowserHelper.pickBrowser(host);
    }

    @Override
    public void doWork() {
        if (browserInfo == null) {
            notifyFailure(this, new DataNotReadyException("BrowserInfo was null"));
            return;
        }

        PowerManager powerManager = (PowerManager) GemiusApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (powerManager.isInteractive()) {
                launchBrowser();
            } else {
                notifyFailure(this, new UserNotPresentException("User wasn't there!"));
            }
        } else {
            if (powerManager.isScreenOn()) {
                launchBrowser();
            } else {
                notifyFailure(this, new UserNotPresentException("User wasn't there!"));
            }
        }
    }

    private void launchBrowser() {
        final Intent launchIntent = BrowserHelper.buildViewIntent(response.getUrl(), browserInfo);
        GemiusApplication.getAppContext().startActivity(launchIntent);
        notifySuccess(this);
    }
}
