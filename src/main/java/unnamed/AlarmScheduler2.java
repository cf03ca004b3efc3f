package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.gemius.mobilemeter.scheduler.AlarmManagerException;

/**
 * Wraps AlarmManager: an alarm whose trigger time has already passed is sent at once instead of
 * being set, and a SecurityException from set is logged, not thrown.
 */
public class AlarmScheduler2 {
    private final AlarmManager alarmManager;


    public AlarmScheduler2(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    public static AlarmScheduler2 create(Context context) {
        return new AlarmScheduler2((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads the clock the alarm type counts on: wall time for RTC types, time since boot for
     * ELAPSED types. Any other type yields 0.
     */
    public static long currentTime(int type) {
        long currentTimeMillis = 0;
        // switch: RTC_WAKEUP,RTC | ELAPSED_REALTIME_WAKEUP,ELAPSED_REALTIME
        switch (type) {
            case AlarmManager.RTC_WAKEUP:
            case AlarmManager.RTC:
                currentTimeMillis = System.currentTimeMillis();
                break;
            case AlarmManager.ELAPSED_REALTIME_WAKEUP:
            case AlarmManager.ELAPSED_REALTIME:
                currentTimeMillis = SystemClock.elapsedRealtime();
                break;
        }

        return currentTimeMillis;
    }

    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        // fireIfPast returns true when it has already sent the intent, so the alarm must not be
        // set as well.
        boolean shouldCall = !fireIfPast(type, triggerAtMillis, operation);
        if (!shouldCall) {
            return;
        }

        try {
            alarmManager.set(type, triggerAtMillis, operation);
        } catch (SecurityException e) {
            logException(e);
        }
    }

    private void logException(SecurityException e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        // Guards against an empty stack trace; the top frame names the method that threw.
        if (stackTrace.length >= 1) {
            String method = stackTrace[0].getMethodName();
            Log2.debug("n7.SafeAlarmManager",
                    new AlarmManagerException("Exception while calling " + method, e));
        } else {
            Log2.debug("n7.SafeAlarmManager", new AlarmManagerException(e));
        }
    }

    private boolean fireIfPast(int type, long triggerAtMillis, PendingIntent operation) {
        // Must use the same clock as the type, or "past" is misjudged. A trigger equal to now
        // counts as past.
        if (triggerAtMillis <= currentTime(type)) {
            Log2.verbose("n7.SafeAlarmManager", "Alarm set in the past, firing now");
            try {
                operation.send();
            } catch (PendingIntent.CanceledException e) {
                // the intent was cancelled; nothing to fire
            }
            return true;
        }
        return false;
    }
}
