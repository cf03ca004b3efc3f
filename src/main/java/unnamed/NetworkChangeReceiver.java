/*
 * Watches connectivity for one AudienceEventManager, storing the current availability on it and
 * calling sendPendingEvents only when the network goes from unavailable to available.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NetworkChangeReceiver extends BroadcastReceiver
{
    final AudienceEventManager manager;

    NetworkChangeReceiver(AudienceEventManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        boolean wasAvailable = manager.networkAvailable;
        manager.networkAvailable = AppUtils.isNetworkAvailable();
        // Resumes sending after a sender stopped for lost network.
        if (manager.networkAvailable && !wasAvailable)
            manager.sendPendingEvents();
    }
}
