/*
 * Exercises the cookie store through real loads against a MockWebServer on 127.0.0.1. visit()
 * makes the server send Set-Cookie headers and returns the Cookie header the loader sent, while
 * cookieFor() asks the store directly for any URL. setUp clears the store singleton by reflection
 * and enables cookies, so each test starts without an in-memory store. restarted() builds a new
 * instance to show what was persisted.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GemiusCookieStoreTest {
    /**
     * A Domain and Path that match every request to the local server.
     */
    private static final String AT = "; Domain=127.0.0.1; Path=/";
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = GemiusCookieStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the store of this test's process start
        SdkConfig.enableCookies();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // Cookies are enabled again because one test turns them off.
        SdkConfig.enableCookies();
        server.shutdown();
    }

    /** Loads path from the server, which answers with setCookies; returns the Cookie header it got. */
    private String visit(String path, String... setCookies) throws Exception {
        MockResponse response = new MockResponse().setBody("ok");
        for (String c : setCookies) {
            response.addHeader("Set-Cookie", c);
        }
        server.enqueue(response);
        new StringResponseHandler().loadUrl("http://127.0.0.1:" + server.getPort() + path);
        // One response is enqueued per visit, so the request taken pairs with this load; its
        // header is null when no cookie was sent.
        return server.takeRequest().getHeader("Cookie");
    }

    private static String cookieFor(GemiusCookieStore store, String url) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        store.addCookieHeader2URLConnection(connection);
        return connection.getRequestProperty("Cookie");
    }

    /**
     * Calls the private constructor directly, bypassing getInstance's cached instance, so the new
     * store must reload saved cookies as after a process restart.
     */
    private GemiusCookieStore restarted() throws Exception {
        Constructor<GemiusCookieStore> c = GemiusCookieStore.class.getDeclaredConstructor(Context.class);
        c.setAccessible(true);
        return c.newInstance(app);
    }

    @Test
    public void cookiesAreKeptByNameAndSentOnMatchingDomainAndPath() throws Exception {
        // Nothing is sent on the first visit. d=4 names another domain but is still kept and
        // matched later.
        assertNull(visit("/", "a=1; Domain=127.0.0.1; Path=/p", "b=2" + AT,
                "c=3; Domain=other.example; Path=/", "d=4; Domain=sub.example; Path=/"));
        // a=5 replaces a=1 because cookies are kept by name. This request still carries a=1, since
        // the replacement arrives only in its response.
        assertEquals("a=1; b=2", visit("/p/x", "a=5; Domain=127.0.0.1; Path=/p"));
        // /q is outside Path=/p, so only b is sent.
        assertEquals("b=2", visit("/q"));
        assertEquals("a=5; b=2", visit("/p"));
        GemiusCookieStore store = GemiusCookieStore.getInstance(app);
        assertEquals("d=4", cookieFor(store, "http://www.sub.example/"));
        assertNull(cookieFor(store, "http://xsub.example/"));
    }

    @Test
    public void aCookieWithoutDomainOrPathOrWithALeadingDotIsSentBack() throws Exception {
        assertNull(visit("/dir/page", "host=1", "dot=2; Domain=.sub.example; Path=/"));
        assertEquals("host=1", visit("/dir/other"));
        assertNull(visit("/elsewhere"));
        GemiusCookieStore store = GemiusCookieStore.getInstance(app);
        // The leading dot in .sub.example is ignored, so both the subdomain and sub.example itself
        // match.
        assertEquals("dot=2", cookieFor(store, "http://www.sub.example/"));
        assertEquals("dot=2", cookieFor(store, "http://sub.example/"));
    }

    @Test
    public void cookiesSurviveARestartAndExpiredOnesAreDropped() throws Exception {
        visit("/", "keep=1" + AT, "gone=2" + AT);
        // Max-Age=0 deletes gone. The request behind that response still carried both cookies, so
        // only the next visit shows keep alone.
        assertNotNull(visit("/", "gone=0" + AT + "; Max-Age=0"));
        assertEquals("keep=1", visit("/"));
        assertEquals("keep=1", cookieFor(restarted(), "http://127.0.0.1/x"));

        visit("/", "keep=0" + AT + "; Max-Age=0", "brief=3" + AT + "; Max-Age=1");
        assertTrue(visit("/").contains("brief=\"3\"")); // Max-Age makes it a version 1 cookie
        // Two seconds and a margin let the one-second Max-Age lapse before the next visit.
        Thread.sleep(2100);
        assertNull(visit("/"));
    }

    @Test
    public void disablingCookiesClearsThemAndStopsSending() throws Exception {
        visit("/", "a=1" + AT);
        SdkConfig.disableCookies(app);
        // Once cookies are disabled, the old a=1 is not sent and the new b=2 is not stored; the
        // restarted store shows nothing was persisted either.
        assertNull(visit("/", "b=2" + AT));
        assertNull(cookieFor(restarted(), "http://127.0.0.1/"));
        SdkConfig.enableCookies();
        // Re-enabling brings nothing back, because disabling cleared the stored cookies.
        assertNull(visit("/"));
    }
}
