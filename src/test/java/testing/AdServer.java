/*
 * Acts as the ad emitter for the ad tests. A MockWebServer on a free loopback port hands every
 * request to dispatch, which records the path and answers ad.js from the ads map by its id
 * parameter. The ad method builds ad JSON whose hit URLs point back to this server under /id/, so
 * tests can await those paths. The activity method points EmitterConfig at this host. Events turns
 * listener calls into strings in arrival order.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;

import unnamed.AdListener;
import unnamed.EmitterConfig;

/** Ad emitter on 127.0.0.1: ad.js answers ads[id] (500 if none), other paths 200; paths recorded. */
public final class AdServer extends Dispatcher {
    /**
     * Concurrent collections, since the server's threads fill them while the test thread reads
     * them.
     */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final Map<String, String> ads = new ConcurrentHashMap<>();
    public final String host;

    public AdServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        host = "http://127.0.0.1:" + server.getPort();
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        paths.add(r.getPath());
        // Any path without /ad.js, including every hit URL, gets an empty 200.
        if (!r.getPath().contains("/ad.js")) {
            return new MockResponse();
        }
        // For example, a request ending in &id=b1& looks up ads["b1"]. An id with no entry gives
        // null and so a 500.
        String ad = ads.get(r.getRequestUrl().queryParameter("id"));
        return ad == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(ad);
    }

    /** An ad of this type with hits /id/loaded, visible, close, open (default), tel (tel: scheme). */
    public String ad(String type, String id) {
        return String.format("{'ads':[{'code':'<b>ad</b>','format':{'type':'%s','width':300,'height':50},'hitUrls':"
                + "{'onLoaded':'%2$sloaded','onVisible':'%2$svisible','onClose':'%2$sclose',"
                + "'onOpen':{'default':'%2$sopen','tel':'%2$stel'}}}]}", type, host + "/" + id + "/").replace('\'', '"');
    }

    /** The app's activity on a device with memory for rich ads; this server is the emitter. */
    public Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryClass(128);
        // A static setting, so it applies to every ad created afterwards.
        EmitterConfig.setEmitterHost(host);
        return activity;
    }

    /**
     * Fails after waitUntil's ten seconds if the path never arrives.
     */
    public void await(String path) throws InterruptedException {
        Host.waitUntil(() -> paths.contains(path));
    }

    public static final class Events implements AdListener {
        /**
         * Filled from whichever thread calls the listener, hence the copy-on-write list.
         */
        public final List<String> got = new CopyOnWriteArrayList<>();

        public void onAdReady(boolean ready) { got.add("ready:" + ready); }

        public void onAdClosed() { got.add("closed"); }

        public void onFail(Throwable e) { got.add("fail"); }
    }
}
