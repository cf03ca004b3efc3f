/*
 * Checks how AudienceUtils.getUri builds a hit URL from an event and the global extra-parameter
 * maps, and how getDeviceId picks a device id and saves it. Before each test, fresh() resets the
 * static prefs reference and clears the SDK preferences, so no device id saved by an earlier test
 * is seen. Robolectric simulates the application, content resolver and secure settings.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent.EventType;
import com.gemius.sdk.audience.NetpanelEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class AudienceUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // commit() writes synchronously, so the preferences are empty before the test body runs.
        AudienceUtils.prefs = null;
        AppContext.getSdkPreferences().edit().clear().commit();
    }

    @Test
    public void uriCarriesTypeScreenAndMergedExtras() {
        HitBufferConfig.getSingleton().setExtraParameters(new HashMap<>(Map.of("a", "1", "b", "2")));
        NetPanelConfig.getSingleton().setExtraParameters(Map.of("c", "4"));
        AudienceEvent e = new AudienceEvent(app);
        e.setHitCollectorHost("http://h.test/c");
        e.setScriptIdentifier("s");
        e.addExtraParameter("b", "3");
        // Expected et values are indexed by EventType ordinal, so this table must follow the
        // enum's declaration order; adding or reordering constants breaks the loop.
        String[] et = { "view&hsrc=1", "view&hsrc=2", "sonar&hsrc=2", "action&hsrc=3", "data&hsrc=3", "stream&hsrc=2" };
        for (EventType t : EventType.values()) {
            e.setEventType(t);
            // For every type, id=s must come first, then that type's et value, then extra=.
            assertTrue(t.name(), AudienceUtils.getUri(e).contains("&id=s&et=" + et[t.ordinal()] + "&extra="));
        }
        String uri = AudienceUtils.getUri(e);
        // The event's own b=3 overrides the buffer config's b=2, and the panel config's c=4 is
        // absent. The merged map is URL-encoded as a=1|b=3, with %3D for = and %7C for |, and
        // /redot.gif is appended to the bare host.
        assertTrue(uri, uri.startsWith("http://h.test/c/redot.gif?l=60&") && uri.endsWith("&extra=a%3D1%7Cb%3D3"));

        NetpanelEvent n = new NetpanelEvent(app);
        n.setHitCollectorHost("http://h.test/redot.gif");
        // A 600-character page URL built from a zero-filled char array; the expected href keeps
        // only its first 499 characters.
        n.setPageUrl(new String(new char[600]).replace('\0', 'p'));
        n.setReferrer("r");
        uri = AudienceUtils.getUri(n);
        // For a NetpanelEvent whose host already ends in redot.gif, no second path is added, and
        // only the panel config's c=4 appears as an extra.
        assertTrue(uri, uri.startsWith("http://h.test/redot.gif?l=60&")
                && uri.endsWith("&et=view&hsrc=1&href=" + n.getPageUrl().substring(0, 499) + "&ref=r&extra=c%3D4"));
        // Both config maps are global, so they are reset to keep later tests free of these extras.
        HitBufferConfig.getSingleton().setExtraParameters(null);
        NetPanelConfig.getSingleton().setExtraParameters(null);
    }

    @Test
    public void deviceIdIsTheAdvertisingIdWhenPlayServicesGiveOne() throws Exception {
        // The cached advertising id is cleared, getDeviceId runs on its own thread, and the test
        // waits until that thread ends. The expected id is read from the Play services client
        // directly.
        AdvertisingId.advertisingId = null;
        String[] got = new String[1];
        Thread t = new Thread(() -> got[0] = AudienceUtils.getDeviceId());
        t.start();
        Host.waitUntil(() -> !t.isAlive());
        String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The returned string has the " DeviceUID: " prefix, while the saved id is bare.
        assertEquals(" DeviceUID: " + id, got[0]);
        assertEquals(id, AudienceUtils.getSavedDeviceId());
    }

    @Test
    public void deviceIdFallsBackToAndroidIdAndKeepsIt() {
        ContentResolver cr = app.getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "android-1");
        AdvertisingId.advertisingId = ""; // Play services gave none
        assertEquals(" DeviceUID: android-1", AudienceUtils.getDeviceId());
        // Changing ANDROID_ID afterwards has no effect: the first id is saved and reused, so later
        // calls still return android-1.
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "android-2");
        assertEquals(" DeviceUID: android-1", AudienceUtils.getDeviceId());
        assertEquals("android-1", AudienceUtils.getSavedDeviceId());
    }
}
