/*
 * Wraps the system alarm service. A trigger time that has already been reached fires its pending
 * intent at once instead of being set, and a security exception from setting an alarm is logged
 * rather than thrown.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.gemius.mobilemeter.scheduler.AlarmManagerException;

public class SafeAlarmManager {
    private final AlarmManager alarmManager;


    public SafeAlarmManager(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    public static SafeAlarmManager create(Context context) {
        return new SafeAlarmManager((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the current time on the clock that matches the alarm type: the wall clock for RTC
     * types, time since boot for elapsed types, and 0 for any other value.
     */
    public static long currentTime(int type) {
        long now = 0;
        switch (type) {
            case AlarmManager.RTC_WAKEUP:
            case AlarmManager.RTC:
                now = System.currentTimeMillis();
                break;
            case AlarmManager.ELAPSED_REALTIME_WAKEUP:
            case AlarmManager.ELAPSED_REALTIME:
                now = SystemClock.elapsedRealtime();
                break;
        }

        return now;
    }

    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        // A past trigger is fired directly and never handed to the alarm service.
        if (fireIfPast(type, triggerAtMillis, operation)) {
            return;
        }

        try {
            alarmManager.set(type, triggerAtMillis, operation);
        } catch (SecurityException e) {
            logException(e);
        }
    }

    /**
     * Puts the method name of the top stack frame in the message so the log shows which
     * alarm-service call failed; a trace without frames is logged without a name.
     */
    private void logException(SecurityException e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace.length >= 1) {
            String method = stackTrace[0].getMethodName();
            AppLog.debug("n7.SafeAlarmManager",
                    new AlarmManagerException("Exception while calling " + method, e));
        } else {
            AppLog.debug("n7.SafeAlarmManager", new AlarmManagerException(e));
        }
    }

    private boolean fireIfPast(int type, long triggerAtMillis, PendingIntent operation) {
        // Equal times count as past. Example: an ELAPSED_REALTIME trigger of 5000 fires now once
        // 6000 ms have passed since boot; for an unknown type the comparison is against 0.
        if (triggerAtMillis <= currentTime(type)) {
            AppLog.verbose("n7.SafeAlarmManager", "Alarm set in the past, firing now");
            try {
                operation.send();
            } catch (PendingIntent.CanceledException e) {
                // the intent was cancelled; nothing to fire
            }
            // Returns true even when the intent was cancelled, so no alarm is set for it.
            return true;
        }
        return false;
    }
}
