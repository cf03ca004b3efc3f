/*
 * Runs GET_CONFIG three times through GemiusService, with a MockWebServer set as the user's RPC
 * endpoint. The first run gets a JSON-RPC error answer, the second a 500 with a plain-text body,
 * and the third finds the server shut down. Each run is detected when the stored GET_CONFIG time
 * moves past the time taken before that run. After every run the scheduler must still hold the
 * very same configuration object, so no failure replaced it.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.application.PreferencesField;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.scheduler.SchedulerConfiguration;
import com.gemius.mobilemeter.service.GemiusService;

import java.net.InetAddress;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import testing.Host;

/** GET_CONFIG failures: an RPC error answer, a 500 with a non-JSON body, a server that is gone. */
@RunWith(RobolectricTestRunner.class)
public class RpcTaskTest {
    /**
     * Returns 0 when no time map or no GET_CONFIG entry is stored, so the first wait still
     * compares against a real time.
     */
    private static long lastAttempt() {
        Map<?, ?> times = (Map<?, ?>) Preferences.load(PreferencesField.SchedulerLastSuccess);
        Long time = times == null ? null : (Long) times.get(ActionType.GET_CONFIG);
        return time == null ? 0 : time;
    }

    @Test
    public void rpcErrorAndIoErrorsAreFailures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"error\":{\"code\":-32000,\"message\":\"denied\"}}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("Internal Server Error"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        AudienceUserManager.setUser(new User("id1", "pan1", "http://127.0.0.1:1/", "tic1", server.url("/rpc").toString()));
        SchedulerConfiguration config = Scheduler.getInstance().getConfiguration();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                // In the third run the connection is refused, which makes it the I/O-error case.
                server.shutdown();
            }
            long t = System.currentTimeMillis();
            // The 2 ms pause makes the stored attempt time strictly greater than t, even when the
            // run finishes within the same millisecond.
            Thread.sleep(2);
            Robolectric.buildService(GemiusService.class, IntentFactory.createActionIntent(app, ActionType.GET_CONFIG))
                    .create().startCommand(0, 1);
            Host.waitUntil(() -> lastAttempt() > t);
            assertSame(config, Scheduler.getInstance().getConfiguration());
            if (i == 0) {
                // the failure still gets a retry alarm, one default interval (6 h) on
                Host.waitUntil(() -> !alarms.getScheduledAlarms().isEmpty());
                // 6 × 3,600,000 = 21,600,000 ms is added to the time taken before the run.
                assertTrue(alarms.getScheduledAlarms().get(0).triggerAtTime >= t + 6 * 3600_000L);
            }
        }
    }
}
