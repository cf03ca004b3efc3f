/*
 * Queues audience events in memory, persists them through the abstract storeData and loadEvents,
 * and sends them as batched HTTP hits from one background thread at a time. addEventToQueue, the
 * flush timer, network-change callbacks and the battery receiver all lead into sendBuffer, whose
 * sendInProgress flag keeps a single sender running; sendPendingEvents starts it only when the
 * buffer is full or a queued event must go at once. The queue and low battery fields are guarded
 * by the manager's monitor. The send thread holds it only while picking events and removing sent
 * ones, so the network request runs unlocked. getSingleton builds the instance, restoring saved
 * state and wiring settings and receivers before the first send.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.audience.internal.AudienceEventManagerSerializable;
import com.gemius.sdk.audience.internal.StateWrappers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base implementation of Audience events manager (common storage logic).
 *
 * Stores events and sends them in most efficient manner.
 */
public abstract class AudienceEventManager {
    /**
     * Registered only while in low battery state; once the level rises above the low threshold,
     * the manager leaves that state, which sends the battery_off event and retries pending events.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            AudienceEventManager manager = AudienceEventManager.this;
            // Under the manager's lock, as the send thread changes the low battery state.
            synchronized (manager) {
                if (!isBatteryLow()) {
                    manager.exitLowBatteryState();
                }
            }
        }
    };
    /**
     * Thread running the current sendBuffer loop, or null when none runs; the thread clears it
     * when its loop ends.
     */
    private Thread sendThread;
    /**
     * Seconds since the epoch of the last successful hit, written by the send thread; volatile so
     * lastSendTS can read it without the lock.
     */
    protected volatile long lastSendTime;
    /**
     * Repeating daemon timer from setFlushInterval, null when no positive interval is set.
     */
    protected Timer flushTimer;
    protected boolean powerSavingMode;
    /**
     * True between the battery_on and battery_off events; while set with power saving on, sends
     * that are not forced stop before sending anything.
     */
    protected boolean lowBatteryState;
    /**
     * Host and script identifier of the head event when low battery state was entered, so the
     * battery_off event goes to the same place; both are cleared on exit.
     */
    protected String batteryHitCollectorHost;
    protected String batteryScriptIdentifier;
    /**
     * FIFO of StateWrappers.TimestampedEvent, oldest first; every access is under the manager's
     * lock.
     */
    protected Queue eventQueue = new LinkedList();
    /**
     * Written by NetworkChangeReceiver and read by the send thread without locking.
     */
    boolean networkAvailable;
    BroadcastReceiver networkReceiver;
    /**
     * Set when a send thread starts and cleared when it ends, so at most one sender runs.
     */
    private boolean sendInProgress = false;
    /**
     * Current retry wait in seconds, reset to 5 for each new hit.
     */
    private int retryDelay;
    /**
     * Seconds between automatic flushes; null or a non-positive value means no timer.
     */
    protected Integer flushInterval = null;

    /**
     * An event that waited more than 5 whole seconds carries its creation time as _ts in seconds.
     * For example, an event created at 1,000,000 ms and sent at 1,007,000 ms gives 7 > 5, so
     * _ts=1000. It is called just before the event's URI is built.
     */
    private static void addTimestampIfStale(StateWrappers.TimestampedEvent queued)
    {
        if ((System.currentTimeMillis() - queued.timestampMillis) / 1000L > 5L)
            queued.event.addExtraParameter("_ts", String.valueOf(queued.timestampMillis / 1000L));
    }

    /**
     * Builds a separate DATA event that reuses the stored battery host and script id and carries
     * _et battery_on or battery_off. It goes out through sendEvent rather than being placed in the
     * queue directly.
     */
    private void sendBatteryEvent(boolean entering)
    {
        AudienceEvent event = new AudienceEvent(AppContext.get());
        event.setHitCollectorHost(batteryHitCollectorHost);
        event.setScriptIdentifier(batteryScriptIdentifier);
        event.setEventType(BaseEvent.EventType.DATA);
        event.addExtraParameter("_ts", String.valueOf(System.currentTimeMillis() / 1000L));
        event.addExtraParameter("_et", entering ? "battery_on" : "battery_off");
        event.sendEvent();
    }

    /**
     * An event goes out without waiting when buffered mode is off, or when it is a full or partial
     * page view; other types wait for the buffer to fill or for a flush.
     */
    private static boolean shouldSendImmediately(BaseEvent event)
    {
        return !HitBufferConfig.getSingleton().getBufferedMode() || event.getEventType() == BaseEvent.EventType.FULL_PAGEVIEW || event.getEventType() == BaseEvent.EventType.PARTIAL_PAGEVIEW;
    }

    /**
     * Returns true once the request completes without throwing. Any Throwable, including a
     * malformed URL, gives false, so the caller retries. The user agent is the shared user agent
     * string followed by the device id.
     */
    private static boolean sendHit(String hitUrl)
    {
        try {
            URL url = new URL(hitUrl);
            if (SdkConfig.getAppInfo() == null) {
                Logger.e("AudienceEventManager AppInfor has not been set");
            }
            String defaultAgent = UserAgent.getUserAgent() +
                                    AudienceUtils.getDeviceId();

            HttpClient.doRequest(HttpClient.makeRequest(url, defaultAgent, null, null), defaultAgent, null, null, null);
            return true;
        } catch (Throwable throwable){
            Logger.w("AudienceEventManager - Sending Audience event failed (will retry). Exception: ", throwable);
        }
        return false;
    }

    /**
     * Failures such as unregistering a receiver that was never registered are swallowed; without
     * an app context nothing happens.
     */
    private void registerBatteryReceiver(boolean register)
    {
        Context context = AppContext.get();
        if (context != null)
            try
            {
                IntentFilter intentfilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                if (register)
                    context.registerReceiver(batteryReceiver, intentfilter);
                else
                    context.unregisterReceiver(batteryReceiver);
            }
            catch(Exception exception) { }
    }

    /**
     * Full means at least the configured size, so with size 10 the tenth queued event makes the
     * buffer full.
     */
    private synchronized boolean isBufferFull()
    {
        return eventQueue.size() >= HitBufferConfig.getSingleton().getBufferSize();
    }

    /**
     * Low means a known level from 0 to 0.2; a negative level never counts as low.
     */
    private static boolean isBatteryLow()
    {
        float level = AppUtils.getBatteryLevel();
        return level >= 0.0F && level <= 0.2F;
    }

    /**
     * Does nothing unless in low battery state. The order is: drop the receiver, send battery_off
     * with the saved host and script id, clear them, then try the queue again.
     */
    private void exitLowBatteryState()
    {
        if (lowBatteryState) {
            Logger.i("Audience - exiting low battery state");
            lowBatteryState = false;
            registerBatteryReceiver(false);
            sendBatteryEvent(false);
            batteryHitCollectorHost = null;
            batteryScriptIdentifier = null;
            sendPendingEvents();
        }
    }

    /**
     * Starts a send only if the buffer is full or some queued event qualifies for immediate
     * sending; otherwise events wait for the flush timer, a forced send or a later add.
     */
    final synchronized void sendPendingEvents()
    {
        if (!eventQueue.isEmpty() && !sendInProgress)
            if (isBufferFull())
                sendBuffer(false);
            else
            {
                // Stops at the first qualifying event, since one sendBuffer run drains the whole
                // queue.
                Iterator iterator = eventQueue.iterator();
                do
                {
                    if (!iterator.hasNext())
                        break;
                    if (shouldSendImmediately(((StateWrappers.TimestampedEvent)iterator.next()).event))
                    {
                        sendBuffer(false);
                        break;
                    }
                } while (true);
            }
    }

    /**
     * Set by getSingleton and returned unchanged on later calls.
     */
    static AudienceEventManager instance = null;


    /**
     * Restores the saved manager if possible and otherwise creates a fresh one. It then loads
     * queued events, applies the config's power saving and flush interval, rechecks a restored low
     * battery state, registers the network receiver and tries a first send. Failures in these
     * steps are logged and the instance is still returned; it throws only when no app context is
     * set.
     */
    public static synchronized AudienceEventManager getSingleton()
    {
        if (instance != null)
            return instance;

        if (AppContext.get() == null)
            throw new RuntimeException("AudienceEventManager cannot be instantized before app context is set");

        try {
            instance = AudienceEventManagerSerializable.restoreState();
        } catch (Exception e) {
            Logger.e("Failed to restore Audience state from storage. Some data may be lost.", e);
        }
        if (instance == null)
        {
            instance = new AudienceEventManagerSerializable();
        }

        try {
            try {
                instance.loadEvents();
            } catch (Exception e) {
                Logger.e("Failed to load Audience events from storage. Some data may be lost.", e);
            }
            instance.setPowerSavingMode(HitBufferConfig.getSingleton().getPowerSavingMode());
            instance.setFlushInterval(HitBufferConfig.getSingleton().getBufferFlushInterval());
            // A restored low battery state keeps its receiver only if the battery is still low and
            // power saving is still enabled; otherwise the state is left at once.
            if (instance.lowBatteryState)
                if (isBatteryLow() && HitBufferConfig.getSingleton().getPowerSavingMode())
                    instance.registerBatteryReceiver(true);
                else
                    instance.exitLowBatteryState();
            instance.networkAvailable = AppUtils.isNetworkAvailable();
            instance.networkReceiver = new NetworkChangeReceiver(instance);
            IntentFilter intentfilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            AppContext.get().registerReceiver(instance.networkReceiver, intentfilter);
            instance.sendPendingEvents();
        } catch (Exception e) {
            Logger.e("Failed to prepare Audience module. Possible corruption of Audience data.");
        }
        return instance;
    }

    /**
     * Null is ignored, and below Gingerbread nothing is queued. The oldest events are dropped
     * until there is room, then the new event is stored with its timestamp and persisted, and a
     * send starts if the event qualifies for immediate sending.
     */
    public synchronized void addEventToQueue(AudienceEvent event)
    {
        if (event == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            // Drops from the head one event at a time, logging after each drop; with buffer size 3
            // and 3 queued, one is dropped before the add.
            for (; isBufferFull(); Logger.d("Discarded Audience event - buffer is full"))
                eventQueue.poll();

            eventQueue.add(new StateWrappers.TimestampedEvent(event));
            storeData();
            Logger.d("AudienceEventManager - Added audience event. Queue count: " + eventQueue.size());
            if (shouldSendImmediately(event))
                sendBuffer(false);
        }
    }

    public long lastSendTS()
    {
        return lastSendTime;
    }

    public abstract void loadEvents();

    /**
     * Starts the background sender unless one is running; a call made meanwhile does nothing,
     * because the running loop continues until the queue empties or the network is lost. A true
     * force lets sending go on while the battery is low under power saving.
     */
    public synchronized void sendBuffer(final boolean force)
    {
        if (!sendInProgress)
        {
            sendInProgress = true;
            sendThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    // Each outer pass sends one hit: it is built under the lock from the head and
                    // following events, sent unlocked, then its events are removed under the lock.
                    do {
                        StringBuilder url = null;
                        int eventCount = 0;
                        // The events in this hit; events discarded while it is sent are already gone.
                        List sentEvents = new ArrayList();

                        BaseEvent headEvent;
                        synchronized (AudienceEventManager.this) {
                            Logger.d("Remaining Audience events: " + eventQueue.size());
                            // Ends the thread when nothing is queued or the network is down; the
                            // network receiver restarts sending later.
                            if (eventQueue.size() == 0 || !networkAvailable)
                                break;
                            StateWrappers.TimestampedEvent head = (StateWrappers.TimestampedEvent) eventQueue.peek();
                            // Events older than the buffering timeout in seconds are dropped from
                            // the head; with a timeout of 3600, an event queued 3601 s ago is
                            // dropped.
                            while (head != null && (System.currentTimeMillis() - head.timestampMillis) / 1000L > HitBufferConfig.getSingleton().getBufferingTimeout()) {
                                eventQueue.poll();
                                head = (StateWrappers.TimestampedEvent) eventQueue.peek();
                                Logger.d("Discarded outdated Audience event");
                            }
                            if (head == null) break;
                            headEvent = head.event;
                            // With a low battery, power saving on and no force, the sender stops,
                            // entering low battery state the first time. A forced send goes on.
                            // Once the battery has recovered, the state is left before sending.
                            if (isBatteryLow()) {
                                if (!force && powerSavingMode) {
                                    if (!lowBatteryState && powerSavingMode) {
                                        Logger.i("Audience - going to low battery state");
                                        lowBatteryState = true;
                                        batteryHitCollectorHost = headEvent.getHitCollectorHost();
                                        batteryScriptIdentifier = headEvent.getScriptIdentifier();
                                        registerBatteryReceiver(true);
                                        sendBatteryEvent(true);
                                    }
                                    break;
                                }
                            } else if (lowBatteryState)
                                exitLowBatteryState();
                            addTimestampIfStale(head);
                            url = new StringBuilder(AudienceUtils.getUri(headEvent));
                            sentEvents.add(head);
                            // The iterator starts at the head, so its first element is skipped
                            // because the head is already in the URL.
                            Iterator iterator = eventQueue.iterator();
                            boolean headSkipped = false;
                            // Append further events for the same host to one hit, up to 8000 characters
                            do {
                                if (!iterator.hasNext())
                                    break;
                                StateWrappers.TimestampedEvent candidate = (StateWrappers.TimestampedEvent) iterator.next();
                                if (!headSkipped) {
                                    headSkipped = true;
                                    continue;
                                }
                                BaseEvent candidateEvent = candidate.event;
                                // Batching stops at the first event for another host, even if
                                // later events match, which keeps queue order.
                                if (!candidateEvent.getHitCollectorHost().equals(headEvent.getHitCollectorHost()))
                                    break;
                                addTimestampIfStale(candidate);
                                String candidateUri = AudienceUtils.getUri(candidate.event);
                                // Only the part from &id= onward is appended, adding each extra
                                // event's id and parameters to the head's URL. With a URL 7900
                                // long and a 150-character piece, 8050 > 8000, so batching stops.
                                String idAndParams = candidateUri.substring(candidateUri.indexOf("&id="));
                                if (url.length() + idAndParams.length() > 8000)
                                    break;
                                url.append(idAndParams);
                                sentEvents.add(candidate);
                                eventCount++;
                            } while (true);
                            // Counts the head as well. A head plus two appended events gives
                            // eventCount = 3 events in the hit.
                            eventCount++;
                        }
                        // Each new hit starts retrying from a 5 second delay.
                        retryDelay = 5;
                        String preparedUrl = url.toString();
                        // Losing the network abandons this hit, and the outer loop then ends the
                        // thread; the events stay queued.
                        do {

                            if (!networkAvailable) {
                                break;
                            }

                            Logger.v("Sending Audience hit: " + preparedUrl);
                            if (sendHit(preparedUrl)) {
                                Logger.d("Audience hit send OK (" + eventCount + " event(s) contained)");
                                synchronized (AudienceEventManager.this) {
                                    // Removes the very events sent, not as many from the head.
                                    for (Object sent : sentEvents)
                                        for (Iterator queued = eventQueue.iterator(); queued.hasNext(); )
                                            if (queued.next() == sent) {
                                                queued.remove();
                                                break;
                                            }

                                    storeData();
                                    lastSendTime = System.currentTimeMillis() / 1000L;
                                    break;
                                }
                            }
                            // The delay grows by a random 0 to twice itself, so from 5 the next is
                            // between 5 and 15 seconds, capped at 3600.
                            retryDelay = retryDelay + new Random().nextInt((retryDelay << 1) + 1);
                            if(retryDelay >= 3600) {
                                retryDelay = 3600;
                            }
                            try {
                                // An interrupt only ends the wait early, and the same hit is
                                // retried.
                                Thread.sleep(retryDelay * 1000);
                            } catch (InterruptedException ignored) {
                            }
                        } while (true);
                    } while (true);
                    // Reached only when the outer loop breaks: the queue is empty, the network is
                    // down, or a low battery stopped sending.
                    sendInProgress = false;
                    sendThread = null;
                }
            });
            // If the thread dies from an exception, the flags are cleared and sendBuffer starts a
            // new thread with the same force value.
            sendThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public final void uncaughtException(Thread thread, Throwable throwable)
                {
                    Logger.w("Exception " + throwable);
                    sendInProgress = false;
                    sendThread = null;
                    sendBuffer(force);
                }
            });
            sendThread.start();
        }
    }

    /**
     * Does nothing when the value equals the current one. Otherwise it cancels any old timer and,
     * for a positive interval, runs sendBuffer(false) every interval seconds, starting one
     * interval from now; 30 gives a first run after 30000 ms.
     */
    public void setFlushInterval(final Integer flushInterval)
    {
        // The identity check covers two nulls; equals covers equal values in different objects.
        if (this.flushInterval == flushInterval || this.flushInterval != null && this.flushInterval.equals(flushInterval))
            return;
        this.flushInterval = flushInterval;
        if (flushTimer != null)
        {
            flushTimer.cancel();
            flushTimer.purge();
            flushTimer = null;
        }
        if (flushInterval != null && flushInterval.intValue() > 0)
        {
            flushTimer = new Timer("Audience flush timer", true);
            flushTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run()
                {
                    sendBuffer(false);
                }
            }, flushInterval.intValue() * 1000, flushInterval.intValue() * 1000);
        }
    }

    /**
     * Turning power saving off leaves low battery state at once so queued events can go; turning
     * it on only affects later sends.
     */
    public void setPowerSavingMode(boolean enabled)
    {
        if (powerSavingMode != enabled)
        {
            powerSavingMode = enabled;
            if (!powerSavingMode)
                exitLowBatteryState();
        }
    }

    public abstract void storeData();
}
