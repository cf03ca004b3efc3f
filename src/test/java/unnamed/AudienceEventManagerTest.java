/*
 * Tests the audience event queue against a local server answering 200, in five cases. Buffered
 * events go out joined in one hit, and a hit is capped at 8000 characters. Events queued during a
 * send survive when a full buffer drops the one being sent. A failed hit is retried after backoff.
 * A queued event survives a rebuilt manager and goes out when connectivity returns. Buffered mode
 * and buffer size are reset after each test because they live in a singleton.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent.EventType;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class AudienceEventManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void fresh() throws Exception {
        AudienceEventManager.instance = null; // a new process: the manager is built from storage
        AudienceUtils.prefs = null;
        Host.startAnswering200(server);
    }

    @After
    public void stop() throws Exception {
        HitBufferConfig.getSingleton().setBufferedMode(false);
        HitBufferConfig.getSingleton().setBufferSize(1000);
        server.shutdown();
    }

    private AudienceEvent event(EventType type, String script) {
        AudienceEvent e = new AudienceEvent(app);
        e.setHitCollectorHost(server.url("/").toString());
        e.setScriptIdentifier(script);
        e.setEventType(type);
        return e;
    }

    /**
     * Reads a private field by reflection and turns a missing field into a test failure.
     */
    private static Object field(AudienceEventManager m, String name) {
        try {
            Field f = AudienceEventManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(m);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Also used by the battery test. True when no send is in progress.
     */
    static boolean idle(AudienceEventManager m) {
        return !(Boolean) field(m, "sendInProgress");
    }

    @Test
    public void bufferedEventsGoOutJoinedInOneHit() throws Exception {
        HitBufferConfig.getSingleton().setBufferedMode(true);
        AudienceEvent data = event(EventType.DATA, "s1");
        data.addExtraParameter("k", "v");
        data.sendEvent();
        AudienceEventManager m = AudienceEventManager.getSingleton();
        assertTrue(idle(m)); // queued, no send started
        assertEquals(1, m.eventQueue.size());

        event(EventType.FULL_PAGEVIEW, "s2").sendEvent();
        // The page view makes both queued events go out together.
        Host.waitUntil(() -> m.eventQueue.isEmpty() && idle(m));
        assertEquals(1, server.getRequestCount());
        String path = server.takeRequest().getPath();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // The common l, lsdata and screen parameters come first, with the screen given as height x
        // width in pixels. Each event then adds id, et, hsrc and extra: DATA gives et=data&hsrc=3,
        // and FULL_PAGEVIEW gives et=view&hsrc=1.
        assertTrue(path, path.startsWith("/redot.gif?l=60&lsdata=-NOTSUP&screen="
                + dm.heightPixels + "x" + dm.widthPixels + "&id=s1&et=data&hsrc=3&extra=k%3Dv&id=s2&et=view&hsrc=1&extra="));

        AudienceEvent noHost = new AudienceEvent(app);
        noHost.sendEvent();
        event(EventType.FULL_PAGEVIEW, "").sendEvent(); // no script identifier
        // An event with no collector host, and one with an empty script id, are never queued.
        assertTrue(m.eventQueue.isEmpty());
    }

    @Test
    public void aHitHoldsAtMost8000Characters() throws Exception {
        HitBufferConfig.getSingleton().setBufferedMode(true);
        // 2000 'x' characters, made by replacing the NUL chars of a new array.
        String big = new String(new char[2000]).replace('\0', 'x');
        for (int i = 0; i < 4; i++) {
            AudienceEvent e = event(EventType.DATA, "d" + i);
            e.addExtraParameter("big", big);
            e.sendEvent();
        }
        event(EventType.FULL_PAGEVIEW, "p").sendEvent();
        AudienceEventManager m = AudienceEventManager.getSingleton();
        Host.waitUntil(() -> m.eventQueue.isEmpty() && idle(m));
        assertEquals(2, server.getRequestCount());
        String first = server.takeRequest().getPath(), second = server.takeRequest().getPath();
        // Three 2000-character extras fit under 8000, and a fourth would pass it. So d0 to d2 form
        // one hit, and d3 and p form the second.
        assertTrue(first.length() <= 8000 && first.contains("id=d0&") && first.contains("id=d2&"));
        assertTrue(second.contains("id=d3&") && second.contains("id=p&"));
    }

    @Test
    public void eventsQueuedWhileAHitIsSentStayWhenTheFullBufferDropsTheSentOne() throws Exception {
        java.util.concurrent.CountDownLatch arrived = new java.util.concurrent.CountDownLatch(1);
        // arrived tells the test the request reached the server. answer holds the response back,
        // so the send stays in progress.
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                arrived.countDown();
                answer.await();
                return new MockResponse();
            }
        });
        // With a buffer of 2, queueing b and c while a is still being sent overflows it.
        HitBufferConfig.getSingleton().setBufferSize(2);
        event(EventType.FULL_PAGEVIEW, "a").sendEvent();
        Host.waitUntil(() -> arrived.getCount() == 0); // the hit of "a" is being sent
        event(EventType.DATA, "b").sendEvent();
        event(EventType.DATA, "c").sendEvent(); // the buffer is full: "a", being sent, is dropped
        answer.countDown();
        AudienceEventManager m = AudienceEventManager.getSingleton();
        Host.waitUntil(() -> m.eventQueue.isEmpty() && idle(m));
        // The held hit of "a" still completes. The next hit carries b and c together, so neither
        // was lost.
        assertTrue(server.takeRequest().getPath().contains("&id=a&"));
        String next = server.takeRequest().getPath();
        assertTrue(next, next.contains("&id=b&") && next.contains("&id=c&"));
    }

    @Test
    public void aFailedHitStaysQueuedAndGoesOutOnTheRetry() throws Exception {
        // QueueDispatcher answers in the order enqueued: first 500, then 200.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        event(EventType.FULL_PAGEVIEW, "r").sendEvent();
        AudienceEventManager m = AudienceEventManager.getSingleton();
        Host.waitUntil(() -> server.getRequestCount() == 1
                && ((Thread) field(m, "sendThread")).getState() == Thread.State.TIMED_WAITING);
        assertEquals(1, m.eventQueue.size());
        ((Thread) field(m, "sendThread")).interrupt(); // ends the 5 to 15 s backoff now
        Host.waitUntil(() -> m.eventQueue.isEmpty() && idle(m));
        assertEquals(2, server.getRequestCount());
        // Both requests have the same path, so the retry resends the same hit.
        assertEquals(server.takeRequest().getPath(), server.takeRequest().getPath());
    }

    @Test
    public void keptOfflineAndAcrossRestartThenSentWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        event(EventType.FULL_PAGEVIEW, "off").sendEvent();
        AudienceEventManager before = AudienceEventManager.getSingleton();
        Host.waitUntil(() -> idle(before));
        assertEquals(1, before.eventQueue.size());

        // Unregistering also keeps the old manager from reacting to the broadcast below.
        app.unregisterReceiver(before.networkReceiver); // the old process is gone
        AudienceEventManager.instance = null;
        // The new manager restores the queued event. Still offline, it sends nothing.
        AudienceEventManager after = AudienceEventManager.getSingleton();
        assertEquals(1, after.eventQueue.size());
        Host.waitUntil(() -> idle(after));
        assertEquals(0, server.getRequestCount());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast makes the manager try again, now online.
        app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(() -> after.eventQueue.isEmpty() && idle(after));
        assertEquals(1, server.getRequestCount());
        assertTrue(server.takeRequest().getPath().contains("&id=off&et=view&hsrc=1&"));
    }
}
