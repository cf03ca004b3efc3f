/*
 * Checks how SdkConfig cleans app info: spaces and punctuation are dropped, and a blank version
 * gives no app info. Warnings are logged only while logging is on. The cleaned app info leads both
 * the SDK User-Agent and the web-view User-Agent.
 */
package unnamed;

import static org.junit.Assert.*;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
    // One method: UserAgent builds its value once per process.
    @Test
    public void appInfoLeadsTheUserAgentsAndLoggingFollowsItsSwitch() {
        SdkConfig.setAppInfo("App", " ");
        // A version of only whitespace leaves no app info at all.
        assertNull(SdkConfig.getAppInfo());

        SdkConfig.setLoggingEnabled(true);
        SdkConfig.setAppInfo("My App!", "1.0 beta");
        assertEquals("MyApp/1.0beta", SdkConfig.getAppInfo());
        // Cleaning "My App!" and "1.0 beta" logs two entries under the GemiusSDK tag, the first at
        // WARN.
        assertEquals(2, ShadowLog.getLogsForTag("GemiusSDK").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("GemiusSDK").get(0).type);
        SdkConfig.setLoggingEnabled(false);
        SdkConfig.setAppInfo("My App!", "1.0 beta");
        // With logging off, the same input adds no new entries.
        assertEquals(2, ShadowLog.getLogsForTag("GemiusSDK").size());

        String ua = UserAgent.getUserAgent();
        assertTrue(ua, ua.startsWith("MyApp/1.0beta GemiusSDK/1.2.6 ("));
        AudienceUtils.getPreferences().edit().putString("pref_device_id", "dev-1").commit();
        // The web-view agent swaps the SDK token for EmbeddedBrowser and appends the saved device
        // id.
        assertEquals(ua.replace("GemiusSDK/1.2.6", "EmbeddedBrowser") + " DeviceUID: dev-1",
                SdkConfig.getUA4WebView());
    }
}
