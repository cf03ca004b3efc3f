/*
 * Keeps Netpanel events in one static FIFO queue, persisted after each change, and drives
 * NetpanelSendRunnable on at most one thread. The static initializer creates the single instance,
 * which registers NetpanelConnectivityReceiver, restores unsent events and starts sending them.
 * The queue, threadRunning and sendThread change under the shared lock. networkConnected,
 * retryDelay and stopRequested are static flags the runnable and receiver use without it.
 * addEventToQueue enqueues and ensures a thread; release asks it to stop.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.audience.internal.StateWrappers;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queues Netpanel events and sends them on a background thread.
 */
public class NetpanelTrackerService
{

    static BroadcastReceiver connectivityReceiver;
    static NetpanelTrackerService instance;
    /**
     * Last known connectivity, written by the constructor and the connectivity receiver; sending
     * stops while it is false.
     */
    static boolean networkConnected = false;
    /**
     * Set by release or on network loss to end the send loop; cleared when a thread starts
     * running.
     */
    static boolean stopRequested;
    static Thread sendThread;
    static Queue trackingQueue;
    /**
     * Seconds to wait before the next retry, reset to 5 after a success, an expiry, an overflow
     * drop or a network return.
     */
    static int retryDelay = 5;
    /**
     * True from ensureThread until the runnable finishes or dies, so only one sender is started.
     */
    static boolean threadRunning = false;
    /**
     * Guards trackingQueue, threadRunning and sendThread.
     */
    static Object lock = new Object();
    static boolean debugEnabled;

    /**
     * Runs once from the static initializer and needs the app context set when the class loads. A
     * restored queue replaces the empty one and starts sending; without one, no thread starts.
     */
    private NetpanelTrackerService()
    {
        debugEnabled = false;
        networkConnected = AppUtils.isNetworkAvailable();
        trackingQueue = new LinkedList();
        connectivityReceiver = new NetpanelConnectivityReceiver();
        IntentFilter intentfilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        AppContext.get().registerReceiver(connectivityReceiver, intentfilter);
        Queue queue = null;
        StateWrappers.QueueState saved = AudienceUtils.loadUnsentTracking();
        if (saved != null)
            queue = saved.queue;

        if (queue != null)
        {
            trackingQueue = queue;
            if (!threadRunning)
                ensureThread();
        }

    }

    public static void clearQueue()
    {
        synchronized (lock)
        {
            trackingQueue.clear();
        }
    }

    public static NetpanelTrackerService getSingleton()
    {
        return instance;
    }

    static boolean hasMoreUpdates()
    {
        synchronized (lock) {
            boolean value = !trackingQueue.isEmpty();

            Logger.d("NetpanelTrackerService - More updates:" + value + " size:" + trackingQueue.size());

            return value;
        }
    }

    /**
     * Drops expired events from the head, saving after each drop, and returns without removing the
     * first one within the buffering timeout in seconds, or null. With a timeout of 600, an event
     * created 600 s ago is kept and one created 601 s ago is dropped.
     */
    static StateWrappers.TimestampedEvent getNextEvent()
    {
        synchronized (lock) {
            while (!trackingQueue.isEmpty()) {
                StateWrappers.TimestampedEvent head = (StateWrappers.TimestampedEvent) trackingQueue.peek();
                if (System.currentTimeMillis() <= head.timestampMillis + NetPanelConfig.getSingleton().getBufferingTimeout() * 1000L) {
                    return head;
                } else {
                    if (debugEnabled)
                        Log.d("DEV_TEST", head.event.getScriptIdentifier() + " time out! created: " + head.timestampMillis + " ; now: " + System.currentTimeMillis());
                    trackingQueue.poll();
                    retryDelay = 5;
                    saveQueueState();
                }
            }
            return null;
        }
    }

    /**
     * Does nothing below Gingerbread or while a thread is marked running; checking and setting the
     * flag under the lock keeps two callers from starting two threads.
     */
    static void ensureThread()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            synchronized (lock) {
                if (!threadRunning) {
                    threadRunning = true;
                    sendThread = new Thread(new NetpanelSendRunnable());
                    // A thread that dies from an exception is replaced at once by a new one.
                    sendThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread thread, Throwable throwable) {
                            Logger.w("Exception " + throwable);
                            threadRunning = false;
                            sendThread = null;
                            ensureThread();
                        }
                    });
                    sendThread.start();
                }
            }
        }
    }

    /**
     * An empty queue is saved as null.
     */
    static void saveQueueState()
    {
        synchronized (lock)
        {
            if (trackingQueue.size() > 0)
                AudienceUtils.saveUnsentTracking(new StateWrappers.QueueState(trackingQueue));
            else
                AudienceUtils.saveUnsentTracking(null);
        }
    }

    /**
     * Only asks the running loop to stop; it exits after its current request or wait, leaving
     * events queued and saved.
     */
    public static void release()
    {
        Logger.v("release");
        if (sendThread != null)
        {
            Logger.v("release stopping Tracking events thread");
            stopRequested = true;
        }
    }
    /**
     * Below Gingerbread nothing happens. An event the queue already contains by equals is not
     * added again, and a full queue drops its oldest events first. The thread is started if
     * needed, even when nothing was added.
     */
    public void addEventToQueue(NetpanelEvent event)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            synchronized (lock) {
                StateWrappers.TimestampedEvent queued = new StateWrappers.TimestampedEvent(event);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    synchronized (lock) {
                        if (!trackingQueue.contains(queued)) {
                            if (trackingQueue.size() < NetPanelConfig.getSingleton().getBufferSize()) {
                                trackingQueue.add(queued);
                            } else {
                                // Polls from the head until the queue is below the buffer size, so
                                // size 5 with 5 queued drops one; the isEmpty check ends the loop
                                // when the size is zero or less.
                                for (; !trackingQueue.isEmpty() && trackingQueue.size() >= NetPanelConfig.getSingleton().getBufferSize(); trackingQueue.poll())
                                    ;
                                retryDelay = 5;
                                trackingQueue.add(queued);
                                if (debugEnabled) {
                                    Log.d("DEV_TEST", "out size " + trackingQueue.size() + "; first " + ((StateWrappers.TimestampedEvent) trackingQueue.peek()).event.getHitCollectorHost() + ((StateWrappers.TimestampedEvent) trackingQueue.peek()).event.getScriptIdentifier());
                                }
                            }
                            saveQueueState();
                        }
                        Logger.d("NetpanelTrackerService - Added track event:" + trackingQueue.size());
                        if (!threadRunning)
                            ensureThread();
                    }
                }
            }
        }
    }


    /**
     * Expired events are dropped first, so the returned live queue holds only events within the
     * timeout at that moment.
     */
    public Queue getTrackingEvents()
    {
        getNextEvent();
        return trackingQueue;
    }

    static {
        // Builds the instance on first use of the class, so getSingleton returns it with no
        // further setup.
        stopRequested = false;
        instance = new NetpanelTrackerService();
    }
}
