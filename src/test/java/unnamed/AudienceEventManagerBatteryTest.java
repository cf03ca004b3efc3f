/*
 * Checks power saving while the battery is low. At 10 percent, the manager enters its low-battery
 * state, queues a battery_on event behind the view and sends nothing. A broadcast at 80 percent
 * clears that state, and one hit then carries the view and both battery events.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.internal.StateWrappers.TimestampedEvent;


import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class AudienceEventManagerBatteryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int level) {
        // Sticky, so the level can still be read after the broadcast is sent. A scale of 100 makes
        // the level a percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void lowBatteryPausesSendingUntilItRecovers() throws Exception {
        MockWebServer server = new MockWebServer();
        Host.startAnswering200(server);
        battery(10);
        HitBufferConfig.getSingleton().setPowerSavingMode(true);
        AudienceEvent e = new AudienceEvent(app);
        e.setHitCollectorHost(server.url("/").toString());
        e.setScriptIdentifier("s");
        e.sendEvent();
        AudienceEventManager m = AudienceEventManager.getSingleton();
        // Also waits for no send in progress, so the zero request count below is not read
        // mid-send.
        Host.waitUntil(() -> m.eventQueue.size() == 2 && m.lowBatteryState && AudienceEventManagerTest.idle(m));
        TimestampedEvent on = (TimestampedEvent) m.eventQueue.toArray()[1];
        assertEquals("battery_on", on.event.getExtraParameters().get("_et"));
        assertEquals(0, server.getRequestCount());

        battery(80);
        Host.waitUntil(() -> m.eventQueue.isEmpty() && server.getRequestCount() == 1);
        String path = server.takeRequest().getPath();
        // Inside the extra parameter, "_et=" is URL-encoded as _et%3D.
        assertTrue(path, path.contains("&id=s&et=view&hsrc=1&") && path.contains("_et%3Dbattery_on")
                && path.contains("_et%3Dbattery_off"));
        assertFalse(m.lowBatteryState);
        server.shutdown();
    }
}
