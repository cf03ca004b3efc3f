/*
 * Drives BillboardAd against an AdServer emitter. A billboard ad is requested, shown at the ad's
 * height, and fetches its loaded, visible and open hits. Its MRAID bridge opens links by starting
 * an activity. After the placement starts answering an empty format, a reload reports not ready.
 * The second test checks three more cases: another format reports not ready, while an ad without a
 * format and a server error reach onFail, and each leaves the view gone.
 */
package com.gemius.sdk.adocean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gemius.sdk.adocean.internal.mraid.MraidController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AdServer;
import testing.AdServer.Events;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class BillboardAdTest {
    /**
     * One server serves the whole class. Tests use distinct placement ids so their ads and
     * recorded paths don't mix.
     */
    static AdServer emitter;

    @BeforeClass
    public static void start() throws Exception {
        emitter = new AdServer();
    }

    private BillboardAd load(String id, Events events, int reload) {
        BillboardAd ad = new BillboardAd(emitter.activity(), id);
        // The listener is set before load so the first answer is recorded.
        ad.setAdStateListener(events);
        ad.setReloadInterval(reload);
        ad.load();
        return ad;
    }

    /**
     * Ends reloading and hides the window. After this the first test expects the view gone and
     * empty, and later tests rely on the ad no longer hitting the shared server.
     */
    private static void stop(BillboardAd ad) {
        ad.setReloadInterval(0);
        ad.dispatchWindowVisibilityChanged(View.GONE);
    }

    @Test
    public void showsTheAdSendsHitsAndRefreshesUntilThePlacementIsEmpty() throws Exception {
        emitter.ads.put("b1", emitter.ad("billboard", "b1"));
        Events events = new Events();
        BillboardAd ad = load("b1", events, 1);
        Host.waitUntil(() -> events.got.size() == 1);
        assertEquals("ready:true", events.got.get(0));
        // The ad request path has a numbered segment before ad.js and carries the placement id as
        // the id query parameter.
        assertTrue(emitter.paths.stream().anyMatch(p -> p.matches("/_\\d+/ad\\.js\\?.*&id=b1&.*")));
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The 50 is the height set in the JSON that AdServer.ad builds.
        assertEquals(50, ad.getChildAt(0).getLayoutParams().height);
        emitter.await("/b1/loaded");
        emitter.await("/b1/visible");
        WebView web = (WebView) ((ViewGroup) ad.getChildAt(0)).getChildAt(0);
        // The bridge is the Java object registered with the web view under that name, so the test
        // calls it as the page's script would.
        MraidController bridge = (MraidController) shadowOf(web).getJavascriptInterface("MraidController");
        assertEquals("inline", bridge.getPlacementType());
        bridge.open("http://example.test/");
        assertEquals("http://example.test/",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        emitter.await("/b1/open");

        // From here on, each reload of b1 receives an empty format, which must end in ready:false.
        emitter.ads.put("b1", "{\"ads\":[{\"format\":{\"type\":\"empty\"}}]}");
        Host.waitUntil(() -> events.got.contains("ready:false"));
        stop(ad);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void otherFormatIsNotReadyAndFailuresReachOnFail() throws Exception {
        emitter.ads.put("i", emitter.ad("interstitial", "i"));
        emitter.ads.put("noformat", "{\"ads\":[{\"code\":\"<b>ad</b>\"}]}");
        for (String id : new String[] {"i", "noformat", "error500"}) {
            Events events = new Events();
            BillboardAd ad = load(id, events, 0);
            Host.waitUntil(() -> events.got.size() == 1);
            stop(ad);
            // The id is the assertion message, so a failure names its case. "i" is an
            // interstitial, "noformat" has no format, and "error500" has no entry, so the server
            // answers 500.
            assertEquals(id, id.equals("i") ? "ready:false" : "fail", events.got.get(0));
            assertEquals(View.GONE, ad.getVisibility());
        }
    }
}
