import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.gemius.mobilemeter.MainActivity;
import com.gemius.mobilemeter.service.GemiusService;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The panel app's start. Robolectric creates GemiusApplication from the manifest; this plays the
 * device's part: the install-referrer broadcast, the launcher opening MainActivity, a browser to
 * view URLs with, wifi networks nearby, and the host loop that turns the main looper, starts the
 * service intents the app asked for and, every few rounds, fires the next alarm as if its time had
 * come (the clock itself is not moved).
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
        ScanResult nearby = new ScanResult();
        nearby.SSID = "ExampleCafe";
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(nearby));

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
            Intent opened;
            while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("[host] browser opens " + opened.getData());
            }
            Thread.sleep(250);
            if (round % 10 == 9 && alarms.peekNextScheduledAlarm() != null) {
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                System.out.println("[host] time passes; the alarm due at " + new Date(next.triggerAtTime) + " fires");
                alarms.fireAlarm(next);
            }
        }
    }
}
