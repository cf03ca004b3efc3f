/*
 * Sends queued Netpanel events one per request, in queue order, on the thread started by
 * NetpanelTrackerService.ensureThread. Each pass takes the head that has not expired through
 * getNextEvent and sends it with the event's own user agent or the shared one, followed by the
 * device id. On success it removes the head and persists the queue; on failure it waits a growing
 * random delay and retries. The loop ends when the queue is empty, the network is down or release
 * asked it to stop.
 */
package unnamed;

import android.util.Log;

import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.audience.internal.StateWrappers;

import java.net.URL;
import java.util.NoSuchElementException;

final class NetpanelSendRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        // Clears a stop left by an earlier release or network loss so the new thread runs.
        NetpanelTrackerService.stopRequested = false;
        while (NetpanelTrackerService.hasMoreUpdates() && !NetpanelTrackerService.stopRequested) 
        {
            // Without network the thread stops, and setting stopRequested keeps the final check
            // below from starting another; NetpanelConnectivityReceiver starts one when the
            // network returns.
            if (!NetpanelTrackerService.networkConnected)
            {
                if (NetpanelTrackerService.debugEnabled)
                    Log.d("DEV_TEST", "no connection");
                NetpanelTrackerService.stopRequested = true;
                break;
            }
            StateWrappers.TimestampedEvent head = NetpanelTrackerService.getNextEvent();
            // When every queued event has expired, head is null and the loop checks hasMoreUpdates
            // again, which is then false.
            if (head != null && head.event != null && (head.event instanceof NetpanelEvent))
            {
                NetpanelEvent event = (NetpanelEvent)head.event;
                String uri = AudienceUtils.getUri(event);
                if (NetpanelTrackerService.debugEnabled)
                    Log.d("DEV_TEST", "Netpanel final uri : " + uri);
                boolean sent = false;
                try
                {
                    URL url = new URL(uri);
                    
                    String customUserAgent = event.getCustomUserAgent();
                    String userAgent;
                    if (customUserAgent != null)
                    {
                        userAgent = customUserAgent+ AudienceUtils.getDeviceId();
                    }
                    else{
                        String defaultUserAgent= UserAgent.getUserAgent();
                        if(SdkConfig.getAppInfo()==null)
                        {
                            Logger.e("NetpanelTrackerService AppInfor has not been set");
                        }

                        userAgent=defaultUserAgent+ AudienceUtils.getDeviceId();
                    }


                    String netPanelUid = NetPanelConfig.getSingleton().getNetPanelUID();


                    HttpClient.doRequest(HttpClient.makeRequest(url, userAgent, netPanelUid,null),userAgent, netPanelUid,null,null);
                    // Any Throwable from the URL or the request leaves sent false.
                    sent = true;
                } catch (Throwable ignored) {
                }

                if (sent)
                {
                    NetpanelTrackerService.retryDelay = 5;
                    synchronized (NetpanelTrackerService.lock)
                    {
                        try
                        {
                            // Removes the current head; NoSuchElementException on an empty queue
                            // is ignored.
                            NetpanelTrackerService.trackingQueue.remove();
                        }
                        catch (NoSuchElementException ignored) { }
                    }
                    NetpanelTrackerService.saveQueueState();
                }
                if (!NetpanelTrackerService.stopRequested && !sent)
                {
                    try
                    {
                        // Adds a random 0 to twice the delay, rounded, so from 5 the next is
                        // between 5 and 15 seconds, capped at 3600.
                        NetpanelTrackerService.retryDelay = NetpanelTrackerService.retryDelay + (int)(Math.random() * (NetpanelTrackerService.retryDelay << 1) + 0.5D);
                        if (NetpanelTrackerService.retryDelay >= 3600)
                            NetpanelTrackerService.retryDelay = 3600;
                        if (NetpanelTrackerService.debugEnabled)
                            Log.d("DEV_TEST", "delay time " + NetpanelTrackerService.retryDelay);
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
        // Starts a follow-up thread when events remain and no stop was requested.
        if (NetpanelTrackerService.hasMoreUpdates() && !NetpanelTrackerService.stopRequested)
            NetpanelTrackerService.ensureThread();
    }
}
