/*
 * Checks that each legal link in MainActivity opens a WebFragment that loads the link's URL
 * string, and that going back removes the fragment and shows the link again.
 */
package com.gemius.mobilemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.webkit.WebView;

import com.gemius.netpanel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void legalLinksShowTheirDocumentAndBackReturns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row pairs a clickable view with the string resource that holds the URL it should
        // load.
        int[][] links = {{R.id.privacy_policy, R.string.privacy_policy_url}, {R.id.term_of_use, R.string.term_of_use_url}};
        for (int[] link : links) {
            activity.findViewById(link[0]).performClick();
            // Runs the work posted to the main thread, so the fragment transaction and the page
            // load happen before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
            assertTrue(shown instanceof WebFragment);
            assertEquals(activity.getString(link[1]), shadowOf((WebView) shown.getView()).getLastLoadedUrl());

            // Back, as Activity.onBackPressed does it (Robolectric's shadow of it only finishes)
            assertTrue(activity.getFragmentManager().popBackStackImmediate());
            // Nothing should cover the content area after the pop, so the next link starts from
            // the same state.
            assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
            assertTrue(activity.findViewById(link[0]).isShown());
        }
    }
}
