/*
 * Robolectric tests that drive NetpanelTrackerService against a local MockWebServer and judge
 * delivery by the service's static state: the tracking queue must be empty and the sender thread
 * stopped. restart() builds a new service through its no-argument constructor, as a new process
 * would, so the queue saved in preferences is read back. The first test checks the headers and
 * query of each hit. The second test removes the active network so events stay queued, saves and
 * reloads them, and sends them only after a connectivity broadcast. The queue, the thread flag and
 * the NetPanelConfig singleton are static, so they are shared across tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.audience.internal.StateWrappers.TimestampedEvent;

import java.lang.reflect.*;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class NetpanelTrackerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started for each test in start() and shut down in stop(), so every test counts only its own
     * requests.
     */
    private final MockWebServer server = new MockWebServer();

    /** The service as a new process builds it: from the saved queue, with its own receiver. */
    private static void restart() throws Exception {
        // setAccessible lets the test call the constructor even when it is not public. The
        // instance is discarded: only its effect on the service's static queue and receiver
        // matters.
        Constructor<NetpanelTrackerService> c = NetpanelTrackerService.class.getDeclaredConstructor();
        c.setAccessible(true);
        c.newInstance();
    }

    @Before
    public void start() throws Exception {
        Host.startAnswering200(server);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private NetpanelEvent event(String script) {
        NetpanelEvent e = new NetpanelEvent(app);
        e.setHitCollectorHost(server.url("/").toString());
        e.setScriptIdentifier(script);
        return e;
    }

    /**
     * Both conditions are needed, because the queue can be seen empty while the sender thread is
     * still finishing a hit.
     */
    private static boolean sent() {
        return NetpanelTrackerService.trackingQueue.isEmpty() && !NetpanelTrackerService.threadRunning;
    }

    @Test
    public void eachEventIsOneHitWithPanelHeaderAndDeviceId() throws Exception {
        restart();
        NetPanelConfig.getSingleton().setNetPanelUID("uid-1");
        // 2,592,000 s × 1000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647).
        NetPanelConfig.getSingleton().setBufferingTimeout(2592000); // 30 days: more ms than an int holds
        NetpanelEvent a = event("a");
        a.setPageUrl("http://example.test/p");
        a.sendEvent();
        NetpanelEvent b = event("b");
        b.setCustomUserAgent("MyApp/1");
        b.sendEvent();
        Host.waitUntil(() -> sent() && server.getRequestCount() == 2);
        String device = " DeviceUID: " + AudienceUtils.getSavedDeviceId();
        // takeRequest returns requests in arrival order, so the first is expected to be a's hit.
        RecordedRequest r = server.takeRequest();
        assertEquals("uid-1", r.getHeader("X-Gemius-Netpanel"));
        assertTrue(r.getHeader("User-Agent").startsWith("GemiusSDK/"));
        assertTrue(r.getHeader("User-Agent").endsWith(device));
        assertTrue(r.getPath(), r.getPath().contains("&id=a&et=view&hsrc=1&href=http%3A%2F%2Fexample.test%2Fp&"));
        r = server.takeRequest();
        // A custom User-Agent replaces the GemiusSDK one, but the device id suffix is still
        // appended.
        assertEquals("MyApp/1" + device, r.getHeader("User-Agent"));
        assertTrue(r.getPath().contains("&id=b&"));
    }

    @Test
    public void keptOfflineAndAcrossRestartExpiredDroppedSentWhenOnline() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the device looks offline. The original NetworkInfo is kept so it
        // can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        restart();
        event("old").sendEvent();
        event("new").sendEvent();
        event("new").sendEvent(); // equal to a queued one
        Host.waitUntil(() -> !NetpanelTrackerService.threadRunning);
        // Two entries, because the second equal "new" event is not queued again.
        assertEquals(2, NetpanelTrackerService.trackingQueue.size());
        // "old" was made longer ago than NetPanelConfig's buffering timeout
        Field ts = TimestampedEvent.class.getField("timestampMillis");
        ts.setAccessible(true);
        // peek() gives the head, which is "old" because it was queued first. A timestamp of 0 is
        // older than any buffering timeout. saveQueueState writes the changed queue so that the
        // next restart reads it.
        ts.setLong(NetpanelTrackerService.trackingQueue.peek(), 0L);
        NetpanelTrackerService.saveQueueState();

        restart();
        Host.waitUntil(() -> !NetpanelTrackerService.threadRunning);
        // While offline, nothing is dropped or sent after the reload; the expired event is still
        // among the two.
        assertEquals(2, NetpanelTrackerService.trackingQueue.size());
        assertEquals(0, server.getRequestCount());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The broadcast reaches the receiver that restart registered, and that receiver starts
        // sending now that a network is active.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(NetpanelTrackerServiceTest::sent);
        // Only one hit arrives: the expired "old" event was dropped instead of being sent.
        assertEquals(1, server.getRequestCount());
        assertTrue(server.takeRequest().getPath().contains("&id=new&"));
        // Once the queue has drained, no unsent tracking remains saved.
        assertNull(AudienceUtils.loadUnsentTracking());
    }
}
