/*
 * Drives GET_ACTIONS end to end. A MockWebServer answers the getActions JSON-RPC call with two
 * URLs, GemiusService runs the action, and each URL is expected to open as an ACTION_VIEW activity
 * in a fake browser registered with the shadow package manager. runGetActions blocks until the
 * scheduler records a newer success time for GET_ACTIONS, and openedUrls drains and checks the
 * activities started so far. The tests cover a lit screen, a screen that stays off until the user
 * unlocks, and no browser at all.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.application.PreferencesField;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.service.GemiusService;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class GetActionsTaskTest {
    /**
     * The URLs the enqueued answer lists, compared as a set because the order in which they open
     * is not asserted.
     */
    private static final Set<String> URLS = new HashSet<>(Arrays.asList("http://a.example/1", "http://b.example/2"));
    private static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Browser");
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"result\":"
                + "[{\"url\":\"http://a.example/1\"},{\"url\":\"http://b.example/2\"}]}"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The user's RPC endpoint is the mock server's /rpc path.
        AudienceUserManager.setUser(new User("id1", "pan1", "http://127.0.0.1:1/", "tic1", server.url("/rpc").toString()));
        // Services started before this point are cleared, so later checks on started services see
        // only this test's own.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void addBrowser() {
        // A VIEW filter for http in the default category, so an http view intent resolves to
        // BROWSER.
        IntentFilter viewHttp = new IntentFilter(Intent.ACTION_VIEW);
        viewHttp.addCategory(Intent.CATEGORY_DEFAULT);
        viewHttp.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(BROWSER, viewHttp);
    }

    // runs GET_ACTIONS (and the OPEN_BROWSER actions it starts) to its end
    private void runGetActions() throws Exception {
        // t is taken before a 2 ms sleep, so a success time recorded by this run is strictly
        // greater than t even with a coarse clock.
        long t = System.currentTimeMillis();
        Thread.sleep(2);
        Robolectric.buildService(GemiusService.class, IntentFactory.createActionIntent(app, ActionType.GET_ACTIONS))
                .create().startCommand(0, 1);
        Host.waitUntil(() -> {
            // SchedulerLastSuccess maps action types to epoch millis and may be null or lack
            // GET_ACTIONS before the first run, so both cases keep the wait going.
            Map<?, ?> times = (Map<?, ?>) Preferences.load(PreferencesField.SchedulerLastSuccess);
            Long time = times == null ? null : (Long) times.get(ActionType.GET_ACTIONS);
            return time != null && time > t;
        });
    }

    private Set<String> openedUrls() {
        Set<String> urls = new HashSet<>();
        Intent opened;
        while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(BROWSER, opened.getComponent());
            // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so each
            // opened intent must carry it.
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            urls.add(opened.getDataString());
        }
        return urls;
    }

    @Test
    public void eachUrlOpensInTheBrowser() throws Exception {
        addBrowser();
        runGetActions();
        // The body is the JSON-RPC call. It must name getActions and carry the user's identifier,
        // SDK version 1.2.6 and the language en.
        String call = server.takeRequest().getBody().readUtf8();
        assertTrue(call, call.contains("\"method\":\"getActions\"") && call.contains("\"identifier\":\"id1\"")
                && call.contains("\"sdk\":\"1.2.6\"") && call.contains("\"language\":\"en\""));
        assertEquals(URLS, openedUrls());
    }

    @Test
    public void screenOffWaitsForTheUser() throws Exception {
        addBrowser();
        PowerManager power = (PowerManager) app.getSystemService(PowerManager.class);
        // While the screen is off, nothing opens: the URLs wait until ACTION_USER_PRESENT arrives.
        shadowOf(power).setIsInteractive(false);
        runGetActions();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling the main looper delivers the broadcast, after which exactly two started services
        // must be run, matching the two URLs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Host.runStartedServices(app));
        Set<String> urls = new HashSet<>();
        // The URLs may open over several polls, so they are collected until both have been seen.
        Host.waitUntil(() -> {
            urls.addAll(openedUrls());
            return urls.size() == 2;
        });
        assertEquals(URLS, urls);
    }

    @Test
    public void noBrowserOpensNothingAndWaitsForNothing() throws Exception {
        // Without a browser, nothing opens and the unlock broadcast starts no service, so nothing
        // was left waiting.
        runGetActions();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
