package unnamed;

import android.util.Log;

import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.audience.internal.StateWrappers;

import java.net.URL;
import java.util.NoSuchElementException;

/**
 * Sends one event per request, head first. The head is removed only after a successful request.
 */
final class NetpanelSendRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        // Clears any stop requested before this thread started.
        NetpanelTrackerService.stopRequested = false;
        while (NetpanelTrackerService.hasMoreUpdates() && !NetpanelTrackerService.stopRequested) 
        {
            // Without a connection the thread ends. The connectivity receiver starts it again when
            // the network returns.
            if (!NetpanelTrackerService.networkConnected)
            {
                if (NetpanelTrackerService.debugEnabled)
                    Log.d("DEV_TEST", "no connection");
                NetpanelTrackerService.stopRequested = true;
                break;
            }
            StateWrappers.TimestampedEvent timestampedevent = NetpanelTrackerService.getNextEvent();
            if (timestampedevent != null && timestampedevent.event != null && (timestampedevent.event instanceof NetpanelEvent))
            {
                NetpanelEvent netpaneleventparam = (NetpanelEvent)timestampedevent.event;
                String s = AudienceUtils.getUri(netpaneleventparam);
                if (NetpanelTrackerService.debugEnabled)
                    Log.d("DEV_TEST", (new StringBuilder()).append("Netpanel final uri : ").append(s).toString());
                boolean flag = false;
                try
                {
                    URL url = new URL(s);
                    
                    // A custom user agent replaces the default one. The device id is appended in
                    // both cases.
                    String useragent = netpaneleventparam.getCustomUserAgent();
                    String useragent1;
                    if (useragent != null)
                    {
                        useragent1 = useragent+ AudienceUtils.getDeviceId();
                    }
                    else{
                        String user= UserAgent.getUserAgent();
                        if(SdkConfig.getAppInfo()==null)
                        {
                            Logger.e("NetpanelTrackerService AppInfor has not been set");
                        }

                        useragent1=user+ AudienceUtils.getDeviceId();
                    }


                    String netPanelKey = null;
                    if (NetPanelConfig.getSingleton().getNetPanelUID() != null) {
                       netPanelKey = NetPanelConfig.getSingleton().getNetPanelUID();
                    }


                    HttpClient.doRequest(HttpClient.makeRequest(url, useragent1, netPanelKey,null),useragent1, netPanelKey,null,null);
                    flag = true;
                } catch (Throwable throwablex) {
                }

                if (flag)
                {
                    NetpanelTrackerService.retryDelay = 5;
                    synchronized (NetpanelTrackerService.lock)
                    {
                        try
                        {
                            // The queue may have been cleared during the request, so an empty
                            // queue is ignored.
                            NetpanelTrackerService.trackingQueue.remove();
                        }
                        catch (NoSuchElementException noelementexception) { }
                    }
                    NetpanelTrackerService.saveQueueState();
                }
                if (!NetpanelTrackerService.stopRequested && !flag)
                {
                    try
                    {
                        // Adds round(random × 2 × delay) seconds, so 5 becomes somewhere from 5 to
                        // 15. The delay is capped at 3600 s.
                        NetpanelTrackerService.retryDelay = NetpanelTrackerService.retryDelay + (int)(Math.random() * (NetpanelTrackerService.retryDelay << 1) + 0.5D);
                        if (NetpanelTrackerService.retryDelay >= 3600)
                            NetpanelTrackerService.retryDelay = 3600;
                        if (NetpanelTrackerService.debugEnabled)
                            Log.d("DEV_TEST", (new StringBuilder()).append("delay time ").append(NetpanelTrackerService.retryDelay).toString());
                        Thread.sleep(NetpanelTrackerService.retryDelay * 1000);
                    }
                    catch (Exception exception) { }
                }
            }
        }
        // Lets ensureThread start a new thread later. An event queued after the loop's last check
        // found this thread still running, so it is sent by a new one.
        synchronized (NetpanelTrackerService.lock) {
            NetpanelTrackerService.threadRunning = false;
            NetpanelTrackerService.sendThread = null;
        }
        if (NetpanelTrackerService.hasMoreUpdates() && !NetpanelTrackerService.stopRequested)
            NetpanelTrackerService.ensureThread();
    }
}
