package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NetworkChangeReceiver extends BroadcastReceiver
{
    final AudienceEventManager manager;

    NetworkChangeReceiver(AudienceEventManager audieventmanager)
    {
        super();
        manager = audieventmanager;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Flushes only when the network goes from offline to online. Other broadcasts just update
        // the flag.
        boolean flag = manager.networkAvailable;
        manager.networkAvailable = AppUtils.isNetworkAvailable();
        if (manager.networkAvailable && !flag)
            manager.sendPendingEvents();
    }
}
