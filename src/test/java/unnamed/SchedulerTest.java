/*
 * Robolectric tests of Scheduler, AlarmScheduler, PendingActionStore and SafeAlarmManager, with
 * outcomes read from shadows: which services the app started and which alarms AlarmManager holds.
 * setUp resets both singletons with restart(), which re-runs their constructors so stored state is
 * loaded as in a new process. It then drains the services started at app launch, so each test sees
 * only its own. Failed actions wait in queues keyed by a broadcast and are started when that
 * broadcast arrives. Periodic actions keep one alarm each, and alarms are also written to
 * preferences so a restart can set them again.
 */
package unnamed;

import static com.gemius.mobilemeter.modules.ActionType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.application.PreferencesField;
import com.gemius.mobilemeter.exception.InternetConnectionException;
import com.gemius.mobilemeter.exception.UserNotPresentException;
import com.gemius.mobilemeter.modules.Action;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.web.WebAction;
import com.gemius.mobilemeter.modules.web.data.GemiusWebResponse;
import com.gemius.mobilemeter.modules.web.rpc.GetActionsResponseItem;
import com.gemius.mobilemeter.scheduler.GemiusPendingIntent;
import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60_000L;
    private Application app;
    private Scheduler scheduler;

    /** The singleton gets the state a new process would build. */
    private static void restart(Object singleton) throws Exception {
        Constructor<?> c = singleton.getClass().getDeclaredConstructor();
        c.setAccessible(true);
        // The constructor does the loading that a new process would do. Its instance fields are
        // then copied onto the existing singleton, so references held through getInstance() stay
        // valid. Static fields are skipped, so the singleton reference itself is left untouched.
        Object fresh = c.newInstance();
        for (Field f : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(singleton, f.get(fresh));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scheduler = Scheduler.getInstance();
        restart(scheduler);
        restart(AlarmScheduler.getInstance());
        started(); // the app start's own service intents
    }

    private List<ActionType> started() {
        // Idling the main looper runs pending main-thread work, such as delivering broadcasts,
        // before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ActionType> types = new ArrayList<>();
        // getNextStartedService consumes each entry, so every call to started() returns only the
        // services started since the previous call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            types.add(ActionType.getAction(i.getAction()).getActionType());
        }
        return types;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private long alarmAt(ActionType type) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // An alarm is identified by the action of the intent inside its PendingIntent, and the
            // first match wins.
            if (type.getIntentAction().equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a.triggerAtTime;
            }
        }
        throw new AssertionError("no alarm for " + type);
    }

    private static GemiusPendingIntent web(String url) {
        // Gson builds a response item that carries only the url field.
        GetActionsResponseItem item = new Gson().fromJson("{\"url\":\"" + url + "\"}", GetActionsResponseItem.class);
        return new GemiusPendingIntent(new WebAction(OPEN_BROWSER, GemiusWebResponse.fromGetActionsResponseItem(item)));
    }

    @Test
    public void failureWaitsByItsCauseAndGetsAnAlarm() {
        // InternetConnectionException and UnknownHostException wait for connectivity, while
        // UserNotPresentException waits for the user to be present. Each failure still gets its
        // own alarm, so three alarms are expected.
        scheduler.onActionFailed(new Action(WIFI), new InternetConnectionException("offline"), null);
        scheduler.onActionFailed(new Action(GET_CONFIG), new UnknownHostException("h"), null);
        scheduler.onActionFailed(new Action(GET_ACTIONS), new UserNotPresentException("screen off"), null);
        assertEquals(3, alarms().getScheduledAlarms().size());
        assertEquals(asList(), started());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast starts both waiting actions in the order they failed.
        // GET_ACTIONS keeps waiting for its own broadcast.
        assertEquals(asList(WIFI, GET_CONFIG), started());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(asList(GET_ACTIONS), started());
    }

    @Test
    public void clearedPendingActionsNoLongerWait() throws Exception {
        scheduler.onActionFailed(new Action(WIFI), new InternetConnectionException("offline"), null);
        // Clearing must empty the stored queues as well as the in-memory ones; the broadcast after
        // restart checks the stored side.
        scheduler.clearPendingActions();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(asList(), started());
        restart(scheduler); // the queues as stored
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(asList(), started());
    }

    @Test
    public void anActionWithoutAnIntervalIsNeverDue() {
        // OPEN_BROWSER has no interval, so even right after a success it does not become due.
        scheduler.onActionSucceeded(new Action(OPEN_BROWSER));
        assertFalse(scheduler.isDue(OPEN_BROWSER));
    }

    @Test
    public void screenOffUsesTheNormalInterval() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Drains any services that the screen-off broadcast started, so they do not interfere with
        // the alarm check.
        started();
        long before = System.currentTimeMillis();
        scheduler.onActionSucceeded(new Action(WIFI));
        long at = alarmAt(WIFI);
        // WIFI's interval is 30 minutes. The two bounds allow for time passing between before and
        // the alarm read.
        assertTrue(at >= before + 30 * MIN && at <= System.currentTimeMillis() + 30 * MIN);
    }

    @Test
    public void alarmsAndLastRunsSurviveARestart() throws Exception {
        scheduler.onActionSucceeded(new Action(WIFI));
        scheduler.onActionSucceeded(new Action(GET_CONFIG));
        long wifiAt = alarmAt(WIFI);
        // GET_CONFIG's alarm fires: the alarms left are written down
        scheduler.onIntentReceived(new Intent(GET_CONFIG.getIntentAction()));
        // The test polls because the stored alarm list may be written after onIntentReceived
        // returns.
        Host.waitUntil(() -> Preferences.load(PreferencesField.SchedulerPersistentAlarms) != null);
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        // Every live alarm is cancelled, so any alarm present after the restart must come from the
        // stored list.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            manager.cancel(a.operation);
        }
        restart(AlarmScheduler.getInstance());
        // Only WIFI's alarm comes back, at its old time, because GET_CONFIG's alarm had already
        // fired.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(wifiAt, alarmAt(WIFI));
        restart(scheduler);
        // WIFI's restored last run keeps it from being due. GET_ACTIONS has no recorded run here,
        // so it is due.
        assertFalse(scheduler.isDue(WIFI));
        assertTrue(scheduler.isDue(GET_ACTIONS));
    }

    /** The time stored for the action's alarm, as a restart reads it; null if none. */
    private static Long storedAlarm(ActionType type) {
        Object stored = Preferences.load(PreferencesField.SchedulerPersistentAlarms);
        // A missing stored value is treated as an empty list. The first entry whose reason matches
        // the action gives the time.
        for (Object gpi : stored == null ? new ArrayList<>() : (Iterable<?>) stored) {
            if (type.equals(((GemiusPendingIntent) gpi).getReason())) {
                return ((GemiusPendingIntent) gpi).getTime();
            }
        }
        return null;
    }

    @Test
    public void newMovedAndForcedAlarmsAreStoredForARestart() throws Exception {
        AlarmScheduler as = AlarmScheduler.getInstance();
        long now = System.currentTimeMillis();
        as.scheduleAlarm(0, now + 120 * MIN, new GemiusPendingIntent(new Action(WIFI)));
        // WIFI: 60 minutes is earlier than 120, so the alarm moves to now + 60 min.
        as.scheduleAlarm(0, now + 60 * MIN, new GemiusPendingIntent(new Action(WIFI)));
        as.scheduleAlarm(0, now + 90 * MIN, new GemiusPendingIntent(new Action(GET_CONFIG)));
        // GET_CONFIG is forced with true, so the later 150 minutes replaces 90. The stored list
        // must therefore end with WIFI at 60 minutes and GET_CONFIG at 150 minutes.
        as.scheduleAlarm(0, now + 150 * MIN, new GemiusPendingIntent(new Action(GET_CONFIG)), true);
        Host.waitUntil(() -> Long.valueOf(now + 60 * MIN).equals(storedAlarm(WIFI))
                && Long.valueOf(now + 150 * MIN).equals(storedAlarm(GET_CONFIG)));
    }

    @Test
    public void pastAlarmFiresAtOnce() {
        // The trigger time lies one second in the past, so the service starts at once and no alarm
        // is left set.
        SafeAlarmManager.create(app).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() - 1000,
                new GemiusPendingIntent(new Action(WIFI)).getPendingForService());
        assertEquals(asList(WIFI), started());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void oneAlarmPerPeriodicActionButEachWebActionWaits() {
        AlarmScheduler as = AlarmScheduler.getInstance();
        long now = System.currentTimeMillis();
        as.scheduleAlarm(0, now + 120 * MIN, new GemiusPendingIntent(new Action(WIFI)));
        assertTrue(as.scheduleAlarm(0, now + 60 * MIN, new GemiusPendingIntent(new Action(WIFI)))); // earlier: moved
        assertFalse(as.scheduleAlarm(0, now + 180 * MIN, new GemiusPendingIntent(new Action(WIFI)))); // later: reused
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(now + 60 * MIN, alarmAt(WIFI));

        PendingActionStore store = new PendingActionStore();
        for (String url : new String[] {"http://a/", "http://b/", "http://a/"}) {
            store.enqueue(Intent.ACTION_USER_PRESENT, web(url));
        }
        // Flushing starts every action queued under that broadcast.
        store.flushQueue(Intent.ACTION_USER_PRESENT);
        assertEquals(asList(OPEN_BROWSER, OPEN_BROWSER), started());
    }

    @Test
    public void dailyForcedUpdate() throws Exception {
        SharedPreferences prefs = GemiusApplication.getDefaultPreferences();
        String key = PreferencesField.NextForcedUpdate.name();
        long now = System.currentTimeMillis();
        // The first onUserPresent sets the next forced update about a day ahead.
        scheduler.onUserPresent();
        assertTrue(prefs.getLong(key, 0) >= now + 23 * 60 * MIN); // a day on (23 h across a DST change)
        scheduler.onActionSucceeded(new Action(WIFI));
        // One minute is earlier than WIFI's interval alarm, so the alarm moves to now + MIN.
        AlarmScheduler.getInstance().scheduleAlarm(0, now + MIN, new GemiusPendingIntent(new Action(WIFI)));
        scheduler.onUserPresent(); // not yet due: nothing forced
        assertEquals(now + MIN, alarmAt(WIFI));
        // commit() writes synchronously and marks the forced update as overdue. The scheduler is
        // then restarted so it reads the overdue value.
        prefs.edit().putLong(key, now - 1).commit();
        restart(scheduler);
        scheduler.onUserPresent();
        // The forced update reschedules WIFI at least 15 minutes ahead and pushes the next forced
        // update about a day further.
        assertTrue(alarmAt(WIFI) >= now + 15 * MIN);
        assertTrue(prefs.getLong(key, 0) >= now + 23 * 60 * MIN);
    }
}
