/*
 * Runs GET_CONFIG against a MockWebServer and checks both the JSON-RPC request it sends and how
 * the answer replaces the scheduler configuration. The answer maps scheduler states to per-action
 * intervals in seconds. The test takes the first alarm recorded by the AlarmManager shadow as the
 * sign that the action finished, then compares the new configuration with the one held before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.scheduler.SchedulerConfiguration;
import com.gemius.mobilemeter.scheduler.SchedulerState;
import com.gemius.mobilemeter.service.GemiusService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class GetConfigTaskTest {
    @Test
    public void getConfigAnswerBecomesTheSchedulerConfiguration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        // Intervals are in seconds: WIFI 60 in active becomes 60_000 ms, GET_ACTIONS 900 in normal
        // becomes 900_000 ms, and GET_CONFIG 120 sets the next alarm.
        server.enqueue(new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"result\":"
                + "{\"active\":{\"WIFI\":60,\"GET_CONFIG\":120},\"normal\":{\"GET_ACTIONS\":900}}}"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The endpoint given here ends in /rpc, yet the request checked below must arrive at
        // /mobile-rpc.
        AudienceUserManager.setUser(new User("id1", "pan1", "http://127.0.0.1:1/", "tic1", server.url("/rpc").toString()));
        // Kept so the test can show that the configuration object is replaced, not edited in
        // place.
        SchedulerConfiguration before = Scheduler.getInstance().getConfiguration();
        long t0 = System.currentTimeMillis();
        Robolectric.buildService(GemiusService.class, IntentFactory.createActionIntent(app, ActionType.GET_CONFIG))
                .create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Polls until the action's success alarm exists; after that, both the request and the new
        // configuration can be read.
        Host.waitUntil(() -> !alarms.getScheduledAlarms().isEmpty());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/mobile-rpc", request.getPath());
        JsonObject call = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("2.0", call.get("jsonrpc").getAsString());
        assertEquals("getConfig", call.get("method").getAsString());
        // params is compared as exact JSON text, so its key order and the absence of any other
        // field are fixed.
        assertEquals("{\"identifier\":\"id1\",\"panelist\":\"pan1\",\"ticket\":\"tic1\"}", call.get("params").toString());

        SchedulerConfiguration config = Scheduler.getInstance().getConfiguration();
        assertTrue(config != before);
        assertEquals(60_000, config.getActionInvocationTime(ActionType.WIFI, SchedulerState.Active).getInvokeTime(0));
        assertEquals(900_000, config.getActionInvocationTime(ActionType.GET_ACTIONS, SchedulerState.Normal).getInvokeTime(0));
        // an interval the answer leaves out keeps its default
        assertEquals(30 * 60_000, config.getActionInvocationTime(ActionType.GET_ACTIONS, SchedulerState.Active).getInvokeTime(0));
        // the success alarm already counts the new GET_CONFIG interval
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(ActionType.GET_CONFIG.getIntentAction(), shadowOf(alarm.operation).getSavedIntent().getAction());
        // With the 120-second GET_CONFIG interval, the trigger must lie between t0 + 120000 and
        // the current time + 120000.
        assertTrue(alarm.triggerAtTime >= t0 + 120_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 120_000);
        server.shutdown();
    }
}
