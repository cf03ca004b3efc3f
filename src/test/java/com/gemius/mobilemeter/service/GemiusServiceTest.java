/*
 * Checks two things: the app's start asks for exactly the WIFI, GET_CONFIG and GET_ACTIONS service
 * actions, and running the WIFI action for a set user schedules the next WIFI alarm. The user's
 * URLs point at a closed local port, and the scan list is empty. The final check requires the
 * alarm to fire about fifteen minutes after the action ran.
 */
package com.gemius.mobilemeter.service;

import static com.gemius.mobilemeter.modules.ActionType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class GemiusServiceTest {
    @Test
    public void appStartRunsPeriodicActionsAndASuccessSetsTheNextAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Set<String> started = new HashSet<>();
        // Drains every service start Robolectric recorded since the application was created.
        // Collecting into a set lets an action asked for twice count once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getAction());
        }
        assertEquals(Set.of(WIFI.getIntentAction(), GET_CONFIG.getIntentAction(), GET_ACTIONS.getIntentAction()), started);

        AudienceUserManager.setUser(new User("i", "p", "http://127.0.0.1:1/", "t", "http://127.0.0.1:1/rpc"));
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        long before = System.currentTimeMillis();
        Robolectric.buildService(GemiusService.class, new Intent(WIFI.getIntentAction())).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // waitUntil turns the main looper between polls, so work the service posts can finish
        // before the alarm is read.
        Host.waitUntil(() -> !alarms.getScheduledAlarms().isEmpty());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The alarm's pending intent must carry the WIFI action, so the alarm restarts this same
        // action.
        assertEquals(WIFI.getIntentAction(), shadowOf(alarm.operation).getSavedIntent().getAction());
        // With the start time at 1 000 000 ms and the check at 1 000 300 ms, the trigger must lie
        // between 1 900 000 and 1 900 300 ms, since 15 × 60 000 is 900 000.
        long active = 15 * 60_000L;
        assertTrue(alarm.triggerAtTime >= before + active && alarm.triggerAtTime <= System.currentTimeMillis() + active);
    }
}
