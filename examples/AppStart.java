import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gemius.mobilemeter.MainActivity;
import com.gemius.mobilemeter.service.GemiusService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The panel app's start. Robolectric creates GemiusApplication from the manifest; this plays the
 * device's part: the install-referrer broadcast, the launcher opening MainActivity, a browser to
 * view URLs with, and the host loop that turns the main looper, starts the service intents the
 * app asked for and fires due alarms, with the clock moved on between rounds.
 * Run it with: bash examples/run AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String STUB = "http://127.0.0.1:8089";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter viewHttp = new IntentFilter(Intent.ACTION_VIEW);
        viewHttp.addCategory(Intent.CATEGORY_DEFAULT);
        viewHttp.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, viewHttp);

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "identifier=example-id&panelist=example-panelist&prefix=" + STUB
                        + "/&ticket=example-ticket&rpc=" + STUB + "/rpc&loyalty_enabled=true&loyalty_points=10"));
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("[host] start service " + service.getAction());
                Robolectric.buildService(GemiusService.class, service).create().startCommand(0, 1);
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                    System.out.println("[host] fire alarm due at " + alarm.triggerAtTime);
                    alarms.fireAlarm(alarm);
                }
            }
            Intent opened;
            while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("[host] browser opens " + opened.getData());
            }
            Thread.sleep(250);
            if (round % 10 == 9) {
                System.out.println("[host] 20 minutes later");
                ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
            }
        }
    }
}
