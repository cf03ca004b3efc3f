/*
 * On each connectivity broadcast, refreshes the tracker's network flag. When the network has just
 * come back, it resets the retry delay to 5 seconds and starts the send thread if none is running.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class NetpanelConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (!NetpanelTrackerService.networkConnected && AppUtils.isNetworkAvailable())
        {
            if (NetpanelTrackerService.debugEnabled)
                Log.d("DEV_TEST", "On network connection!");
            NetpanelTrackerService.networkConnected = AppUtils.isNetworkAvailable();
            NetpanelTrackerService.retryDelay = 5;
            if (!NetpanelTrackerService.threadRunning)
                NetpanelTrackerService.ensureThread();
        }
        NetpanelTrackerService.networkConnected = AppUtils.isNetworkAvailable();
    }
}
