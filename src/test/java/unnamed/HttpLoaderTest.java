package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.gemius.sdk.internal.communication.RequestException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Compresses s as gzip or zlib deflate. Try-with-resources closes the stream so the
     * compression trailer is written before the bytes are read.
     */
    private static Buffer packed(String s, boolean gzip) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = gzip ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes)) {
            out.write(s.getBytes("UTF-8"));
        }
        return new Buffer().write(bytes.toByteArray());
    }

    private String load(String path) throws RequestException {
        return (String) new StringResponseHandler().loadUrl("http://127.0.0.1:" + server.getPort() + path);
    }

    private String failure(String path) {
        try {
            load(path);
        } catch (RequestException e) {
            return e.getMessage();
        }
        throw new AssertionError("no RequestException");
    }

    @Test
    public void gzipAndDeflateBodiesAreDecoded() throws Exception {
        server.enqueue(new MockResponse().setBody(packed("zipped body", true)).addHeader("Content-Encoding", "gzip"));
        server.enqueue(new MockResponse().setBody(packed("deflated body", false)).addHeader("Content-Encoding", "deflate"));
        assertEquals("zipped body", load("/a"));
        assertEquals("deflated body", load("/b"));
        // Only the first request is taken; its Accept-Encoding must offer both decoders.
        assertEquals("gzip, deflate", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void redirectsAreFollowedWithTheirCookiesAndTenAreTooMany() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/target")
                .addHeader("Set-Cookie", "hop=1; Domain=127.0.0.1; Path=/"));
        server.enqueue(new MockResponse().setBody("arrived"));
        assertEquals("arrived", load("/start"));
        // The first request had no cookie yet; the redirect's Set-Cookie is stored before Location
        // is followed.
        assertNull(server.takeRequest().getHeader("Cookie"));
        okhttp3.mockwebserver.RecordedRequest target = server.takeRequest();
        assertEquals("/target", target.getPath());
        assertEquals("hop=1", target.getHeader("Cookie"));

        // Ten redirect responses in a row, each pointing to the next path, must end in Too many
        // redirections rather than a body.
        for (int i = 0; i < 10; i++) {
            server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/loop" + i));
        }
        assertEquals("Too many redirections", failure("/loop"));
    }

    @Test
    public void errorsAreRequestExceptions() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 302 with no Location header.
        server.enqueue(new MockResponse().setResponseCode(302));
        assertEquals("Server Error. Response code:404", failure("/a"));
        assertEquals("Missing Location in redirect response", failure("/c"));

        int closedPort;
        // A free local port is bound and closed at once, leaving a port where nothing listens, so
        // connecting there fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        HttpLoader loader = new StringResponseHandler();
        String url = "http://127.0.0.1:" + closedPort + "/";
        try {
            loader.loadUrl(url);
            fail();
        } catch (RequestException e) {
            assertEquals("Error in HTTP request", e.getMessage());
        }
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network reported, the same failing load gets the offline message instead,
        // still wrapping the underlying cause.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            loader.loadUrl(url);
            fail();
        } catch (RequestException e) {
            assertEquals("The Internet connection appears to be offline.", e.getMessage());
            assertNotNull(e.getCause());
        }
    }
}
