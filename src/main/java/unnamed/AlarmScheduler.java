package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.application.PreferencesField;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.scheduler.GemiusPendingIntent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AlarmScheduler {
    private static final String TAG = "n7.GemiusAlarmManager";

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1, 1,
        10, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>()
    );

    private final SafeAlarmManager safeAlarmManager = SafeAlarmManager.create(GemiusApplication.getAppContext());

    private TreeSet<GemiusPendingIntent> alarms = new TreeSet<>();

    private AlarmScheduler() {
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        restoreAlarms();
    }

    public static AlarmScheduler getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized boolean hasAlarm(ActionType actionType) {
        for (GemiusPendingIntent item : alarms) {
            if (actionType.equals(item.getReason())) {
                Long time = item.getTime();

                if (time != null) {
                    AppLog.info(TAG, "Scheduler Action " + actionType + " set in AlarmManager for time: " + formatTime(time));
                    return true;
                } else {
                    AppLog.warn(TAG, "Scheduler Action " + actionType + " contains the action but the time wasn't set");
                }
            }
        }

        return false;
    }

    public synchronized void removeAlarm(final GemiusPendingIntent gpi) {
        if (gpi != null) {
            alarms.remove(gpi);
            persistAsync();
        }
    }

    public synchronized boolean scheduleAlarm(int alarmType, long time, GemiusPendingIntent gpi, boolean force) {
        final boolean added;

        if (force) {
            AppLog.info(TAG, "Forcing alarms");
            added = addAlarm(alarmType, time, gpi);
        } else {
            final GemiusPendingIntent alarm = findAlarm(gpi);

            if (alarm != null) {
                if (alarm.getTime() != null && alarm.getTime() <= time) {
                    AppLog.info(TAG, "[REUSE] " + LogFormat.describePendingIntent(gpi) + " time: " + formatTime(alarm.getTime()));
                    added = false;
                } else {
                    AppLog.info(TAG, "[SET]   " + LogFormat.describePendingIntent(gpi) + " old time: " + alarm.getTime() + " new time: " + formatTime(time));
                    alarm.setTime(time);
                    safeAlarmManager.set(alarmType, time, alarm.getPendingForServiceOrBroadcast());
                    added = true;
                }
            } else {
                added = addAlarm(alarmType, time, gpi);
            }
        }

        // A new or moved alarm is written down, so a restart restores it.
        if (added) {
            persistAsync();
        }
        return added;
    }

    public synchronized boolean scheduleAlarm(int alarmType, long time, GemiusPendingIntent gpi) {
        return scheduleAlarm(alarmType, time, gpi, false);
    }

    private synchronized void restoreAlarms() {
        AppLog.debug(TAG, "Deserializing");

        try {
            alarms = (TreeSet<GemiusPendingIntent>) Preferences.load(PreferencesField.SchedulerPersistentAlarms);
        } catch (ClassCastException e) {
            AppLog.error(TAG, "Incompatible alarm record, removing", e);
            Preferences.save(PreferencesField.SchedulerPersistentAlarms, null);
            alarms = null;
        }

        if (alarms == null) {
            alarms = new TreeSet<>();
        }

        for (GemiusPendingIntent gpi : alarms) {
            Long time = gpi.getTime();

            if (time != null) {
                final PendingIntent intent = gpi.getPendingForServiceOrBroadcast();
                logMessage("[LOAD]  " + LogFormat.describeActionType(gpi.getReason()) + " time: " + formatTime(time));
                safeAlarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
            } else {
                AppLog.warn(TAG, "Couldn't reschedule alarm! Time was not set!");
            }
        }
    }

    private void logMessage(String msg) {
        AppLog.info(TAG, msg);
    }

    private GemiusPendingIntent findAlarm(GemiusPendingIntent needle) {
        for (GemiusPendingIntent intent : alarms) {
            if (intent.equals(needle)) {
                return intent;
            }
        }

        return null;
    }

    private static String formatTime(long millis) {
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        return sdf.format(new Date(millis));
    }

    private synchronized void persistAlarms() {
        AppLog.info(TAG, "Serializing");
        Preferences.save(PreferencesField.SchedulerPersistentAlarms, alarms);
    }

    private void persistAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                persistAlarms();
            }
        });
    }

    private boolean addAlarm(int alarmType, long time, GemiusPendingIntent gpi) {
        final PendingIntent intent = gpi.getPendingForServiceOrBroadcast();
        AppLog.info(TAG, "[NEW]   " + LogFormat.describePendingIntent(gpi) + " time: " + formatTime(time));
        gpi.setTime(time);
        // A forced alarm replaces an equal one, so the set holds its new time.
        alarms.remove(gpi);
        alarms.add(gpi);
        synchronized (this) {
            safeAlarmManager.set(alarmType, time, intent);
        }
        return true;
    }

    static final class Holder {
        private static final AlarmScheduler INSTANCE = new AlarmScheduler();
    }
}
