/*
 * Checks the interstitial ad flow against a local AdServer, whose await calls wait for a request
 * on a given path, while Events records the listener's state callbacks as strings. open() plays
 * both the app and Android: it calls InterstitialAd.open, polls for the started intent, builds the
 * AdActivity from it and keeps the ad in shown. The tests cover the close button, closing from the
 * app, and the script bridge.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.gemius.sdk.adocean.AdActivity;
import com.gemius.sdk.adocean.internal.interstitial.InterstitialAdActivity;
import com.gemius.sdk.adocean.internal.mraid.MraidController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testing.AdServer;
import testing.AdServer.Events;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    /**
     * Started once for the whole class in start(), so each test uses its own ad id to keep its
     * served ad and awaited paths apart.
     */
    static AdServer emitter;
    final Events events = new Events();
    InterstitialAd shown;

    @BeforeClass
    public static void start() throws Exception {
        emitter = new AdServer();
    }

    /** The app's open(), then Android starting the activity asked for. */
    private AdActivity open(String id, boolean loadFirst) throws Exception {
        emitter.ads.put(id, emitter.ad("interstitial", id));
        Activity activity = emitter.activity();
        InterstitialAd ad = new InterstitialAd(activity, id);
        ad.setAdStateListener(events);
        if (loadFirst) {
            ad.load();
            // With loadFirst, the ad must report ready before open is called.
            Host.waitUntil(() -> events.got.contains("ready:true"));
        }
        ad.open();
        Intent[] next = new Intent[1];
        // The started intent is polled for until it appears, then handed to Robolectric to create
        // and set up the AdActivity.
        Host.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        shown = ad;
        return Robolectric.buildActivity(AdActivity.class, next[0]).setup().get();
    }

    private static ViewGroup content(AdActivity a) {
        // The first child of the root layout holds the ad's web content at index 0 and the close
        // button at index 1.
        return (ViewGroup) a.getRootLayout().getChildAt(0);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void openBeforeLoadShowsTheAdAndTheCloseButtonClosesIt() throws Exception {
        AdActivity activity = open("i1", false);
        // Opening without loading first still gives ready:true as the first event.
        assertEquals("ready:true", events.got.get(0));
        emitter.await("/i1/loaded");
        emitter.await("/i1/visible");
        // hdpi is a density of 1.5, so a close button 75 px wide is 50 dp.
        assertEquals(75, content(activity).getChildAt(1).getLayoutParams().width);
        content(activity).getChildAt(1).performClick();
        Host.waitUntil(() -> events.got.contains("closed"));
        assertTrue(activity.isFinishing());
        emitter.await("/i1/close");
    }

    @Test
    public void closeFromTheAppFinishesTheActivity() throws Exception {
        // Closing an ad that was never opened must not throw.
        new InterstitialAd(emitter.activity(), "i0").close();
        AdActivity activity = open("i2", true);
        // The finish broadcast alone leaves the activity running; only shown.close() finishes it.
        activity.sendBroadcast(new Intent(InterstitialAdActivity.FINISH_ACTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        shown.close();
        Host.waitUntil(() -> events.got.contains("closed"));
        assertTrue(activity.isFinishing());
        emitter.await("/i2/close");
    }

    @Test
    public void scriptBridgeControlsTheInterstitial() throws Exception {
        AdActivity activity = open("i3", true);
        // The WebView sits inside the content's first child, and the bridge is the object
        // registered on it as MraidController.
        WebView web = (WebView) ((ViewGroup) content(activity).getChildAt(0)).getChildAt(0);
        MraidController bridge = (MraidController) shadowOf(web).getJavascriptInterface("MraidController");
        assertEquals("interstitial", bridge.getPlacementType());
        assertEquals("default", bridge.getState());

        // With orientation change disallowed and landscape forced, the activity requests
        // landscape.
        bridge.setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        ImageView close = (ImageView) content(activity).getChildAt(1);
        bridge.useCustomClose(true);
        // The drawable is cleared later, so the test polls until the built-in close image is gone.
        Host.waitUntil(() -> close.getDrawable() == null);

        // Opening a tel: URI starts an activity for it and is reported to the server as /i3/tel.
        bridge.open("tel:123");
        assertEquals("tel:123", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        emitter.await("/i3/tel");
        bridge.mraidJsLoaded();
        bridge.close();
        Host.waitUntil(() -> events.got.contains("closed"));
        assertTrue(activity.isFinishing());
        // The ad's script is told through a javascript: URL that its state changed to hidden.
        assertEquals("javascript:mraid.onEvent('stateChange','hidden')", shadowOf(web).getLastLoadedUrl());
    }
}
