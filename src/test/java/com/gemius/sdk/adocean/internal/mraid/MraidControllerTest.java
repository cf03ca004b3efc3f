/*
 * Checks that MraidController sends script events only after mraidJsLoaded and drops repeats of
 * ready and hidden. It also checks that an interface set after closing finds the state at loading
 * and hears nothing.
 */
package com.gemius.sdk.adocean.internal.mraid;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MraidControllerTest {
    @Test
    public void scriptHearsEventsOnlyOnceMraidJsHasLoaded() {
        assertTrue(MraidController.getMraidJs().contains("mraidJsLoaded()"));
        List<String> js = new ArrayList<>();
        MraidController mraid = new MraidController(MraidController.PlacementType.INTERSTITIAL, null);
        mraid.setJsInterface(js::add);
        mraid.setIsAdVisible(true);
        // A visibility change before the script has loaded produces no call.
        assertTrue(js.isEmpty());
        mraid.mraidJsLoaded();
        mraid.onLoaded();
        // A second onLoaded adds no second ready event.
        mraid.onLoaded();
        mraid.setIsAdVisible(false);
        mraid.onClosed();
        // Likewise, a second onClosed adds no second hidden event.
        mraid.onClosed();
        assertEquals(List.of("mraid.onEvent('stateChange','default')", "mraid.onEvent('ready')",
                "mraid.onEvent('viewableChange',false)", "mraid.onEvent('stateChange','hidden')"), js);

        List<String> next = new ArrayList<>();
        mraid.setJsInterface(next::add);
        assertEquals("loading", mraid.getState());
        mraid.setIsAdVisible(true);
        assertTrue(next.isEmpty());
    }
}
