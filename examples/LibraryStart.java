import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;

import com.gemius.sdk.adocean.AdActivity;
import com.gemius.sdk.adocean.BillboardAd;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.NetpanelEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.AdListener;
import unnamed.EmitterConfig;
import unnamed.InterstitialAd;
import unnamed.NetPanelConfig;
import unnamed.SdkConfig;

/**
 * The library as an app uses it: an activity with a billboard and an interstitial from the stub
 * emitter, one Audience event and one Netpanel event. Every listener callback is printed.
 * Run it with: bash examples/run LibraryStart
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryStart {
    private static final String STUB = "http://127.0.0.1:8089";

    private static AdListener printing(final String name) {
        return new AdListener() {
            public void onAdReady(boolean ready) { System.out.println("[app] " + name + " onAdReady(" + ready + ")"); }
            public void onAdClosed() { System.out.println("[app] " + name + " onAdClosed()"); }
            public void onFail(Throwable e) { System.out.println("[app] " + name + " onFail(" + e + ")"); }
        };
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SdkConfig.setLoggingEnabled(true);
        SdkConfig.setAppInfo("LibraryExample", "1.0");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the device: Robolectric reports 16 MB per app, below what the ads ask for
        shadowOf((ActivityManager) activity.getSystemService(ActivityManager.class)).setMemoryClass(128);

        EmitterConfig.setEmitterHost(STUB);
        BillboardAd billboard = new BillboardAd(activity, "billboard-placement");
        billboard.setAdStateListener(printing("billboard"));
        activity.setContentView(billboard);
        billboard.load();

        InterstitialAd interstitial = new InterstitialAd(activity, "interstitial-placement");
        interstitial.setAdStateListener(printing("interstitial"));
        interstitial.open();

        AudienceEvent audience = new AudienceEvent(activity);
        audience.setHitCollectorHost(STUB);
        audience.setScriptIdentifier("example-script");
        audience.addExtraParameter("section", "home");
        audience.sendEvent();

        NetPanelConfig.getSingleton().setNetPanelUID("example-netpanel-uid");
        NetpanelEvent netpanel = new NetpanelEvent(activity);
        netpanel.setHitCollectorHost(STUB);
        netpanel.setScriptIdentifier("example-script");
        netpanel.setPageUrl("http://example.test/article");
        netpanel.sendEvent();

        AdActivity shown = null;
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("[host] start " + started.getComponent().getShortClassName());
                shown = Robolectric.buildActivity(AdActivity.class, started).setup().get();
            }
            if (round == 30 && shown != null) {
                System.out.println("[app] interstitial.close()");
                interstitial.close();
            }
            Thread.sleep(250);
        }
        System.out.println("[host] AdActivity finishing: " + (shown != null && shown.isFinishing()));
    }
}
