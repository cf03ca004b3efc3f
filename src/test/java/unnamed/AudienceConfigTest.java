package unnamed;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudienceConfigTest {
    /**
     * Passes only if the setter throws IllegalArgumentException. Any other exception escapes and
     * fails the test.
     */
    private static void assertRejected(Runnable setter) {
        try {
            setter.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void settersCheckTheirValues() {
        HitBufferConfig config = HitBufferConfig.getSingleton();
        config.setBufferSize(5);
        config.setBufferingTimeout(7);
        assertRejected(() -> config.setBufferSize(0));
        assertRejected(() -> config.setBufferingTimeout(-1));
        // After both rejected calls, the earlier 5 and 7 remain.
        assertEquals(5, config.getBufferSize());
        assertEquals(7, config.getBufferingTimeout());

        config.setHitCollectorHost("hits.example");
        assertEquals("http://hits.example", config.getHitCollectorHost());
        NetPanelConfig.getSingleton().setHitCollectorHost("https://np.example");
        assertEquals("https://np.example", NetPanelConfig.getSingleton().getHitCollectorHost());
        EmitterConfig.setEmitterHost("ads.example");
        assertEquals("http://ads.example", EmitterConfig.getEmitterHost());
        EmitterConfig.setEmitterHost("https://ads.example/x");
        assertEquals("https://ads.example/x", EmitterConfig.getEmitterHost());
    }

    @Test
    public void hitBufferChangesReachTheRunningQueue() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Field context = AppContext.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // Clearing the static application context keeps the manager from being built. The null
        // instance below shows the settings were stored without one.
        context.set(null, null);
        HitBufferConfig config = HitBufferConfig.getSingleton();
        config.setBufferFlushInterval(30);
        config.setPowerSavingMode(true);
        assertNull(AudienceEventManager.instance);

        AppContext.set(app);
        // With the context set, getSingleton builds the manager, which takes the stored interval
        // and mode.
        AudienceEventManager queue = AudienceEventManager.getSingleton();
        assertEquals(Integer.valueOf(30), queue.flushInterval);
        assertTrue(queue.powerSavingMode);
        config.setBufferFlushInterval(60);
        config.setPowerSavingMode(false);
        assertEquals(Integer.valueOf(60), queue.flushInterval);
        assertNotNull(queue.flushTimer);
        assertFalse(queue.powerSavingMode);
        config.setBufferFlushInterval(null);
        // A null interval leaves no flush timer.
        assertNull(queue.flushTimer);
    }
}
