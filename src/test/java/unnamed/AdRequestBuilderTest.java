/*
 * Checks how an ad's settings become the request URL, on a 400×600 dp screen at xhdpi. The first
 * test parses the first path the emitter recorded. It checks four rules: a custom id can't replace
 * the placement id, an empty value removes a parameter, keywords are joined, and cluster lists
 * become ADD_ and REM_ values. The screen size fills x and y unless given. The second test builds
 * BillboardBannerView directly and sets PreviewSettings. The preview URL is reset after each test
 * so it can't redirect other requests.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import com.gemius.sdk.adocean.AdActivity;
import com.gemius.sdk.adocean.BillboardAd;
import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.mraid.MraidController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testing.AdServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h600dp-xhdpi")
public class AdRequestBuilderTest {
    @After
    public void clearPreviewUrl() throws Exception {
        // The field is static and is cleared by reflection, back to null.
        Field url = PreviewSettings.class.getDeclaredField("previewRequestUrl");
        url.setAccessible(true);
        url.set(null, null);
    }

    @Test
    public void adRequestCarriesTheAppsParametersAndScreenSizeUnlessGiven() throws Exception {
        AdServer emitter = new AdServer();
        InterstitialAd ad = new InterstitialAd(emitter.activity(), "q");
        ad.setKeywords(Arrays.asList("a b", "c"));
        // Only "q" may appear under id, so this custom value has no effect.
        ad.setCustomRequestParam("id", "other");
        ad.setCustomRequestParam("site", "s1");
        ad.setCustomRequestParam("section", "news & sport");
        ad.setCustomRequestParam("gone", "g");
        // An empty value removes the earlier "g".
        ad.setCustomRequestParam("gone", "");
        ad.setCustomRequestParam("x", "7");
        // The expected values match cluster n standing for bit n−1. Clusters 1 and 3 give 1 + 4 =
        // 5 added, and −2 removes cluster 2, giving 2.
        ad.setClusterVariables(Map.of("c", Arrays.asList(1, 3, -2)));
        ad.setNumericalVariables(Map.of("age", 30));
        ad.load();
        Host.waitUntil(() -> !emitter.paths.isEmpty());
        // Recorded paths hold only path and query, so the host is prepended to parse them.
        HttpUrl url = HttpUrl.get(emitter.host + emitter.paths.get(0));
        assertEquals(List.of("q"), url.queryParameterValues("id"));
        assertEquals(List.of("a b,c"), url.queryParameterValues("key"));
        assertEquals("s1", url.queryParameter("site"));
        assertEquals("news & sport", url.queryParameter("section"));
        assertEquals("5", url.queryParameter("ADD_c"));
        assertEquals("2", url.queryParameter("REM_c"));
        assertEquals("30", url.queryParameter("age"));
        assertNull(url.queryParameter("gone"));
        // A given x replaces the screen value, while y still comes from the screen height of 600
        // dp.
        assertEquals(List.of("7"), url.queryParameterValues("x"));
        assertEquals("600", url.queryParameter("y"));

        BillboardAd billboard = new BillboardAd(emitter.activity(), "b");
        billboard.setClusterVariables(Map.of("c", List.of(2)));
        billboard.load();
        Host.waitUntil(() -> emitter.paths.stream().anyMatch(p -> p.contains("&id=b&")));
        // The second ad's request carries only its own cluster, 2, nothing from the first ad.
        assertTrue(emitter.paths.stream().anyMatch(p -> p.contains("&id=b&") && p.contains("ADD_c=2&")));
    }

    private static void assertSize(int width, int height, View banner) {
        assertEquals(width, banner.getLayoutParams().width);
        assertEquals(height, banner.getLayoutParams().height);
    }

    @Test
    public void bannerSizeAndPreviewSettings() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppContext.set(ctx);
        AdResponse ad = new AdResponse();
        ad.setType(Ad.Type.BILLBOARD);
        ad.setData("<b>ad</b>");
        ad.setWidth(500);
        ad.setHeight(50);
        MraidController mraid = new MraidController(MraidController.PlacementType.BILLBOARD, null);
        // digits are px, dip is scaled, unreadable takes the ad's size, match_parent fits the screen
        assertSize(200, 120, new BillboardBannerView(ctx, ad, mraid, "200", "60dip"));
        // "-1" is match_parent, which spans the 400 dp screen, 800 px. "xpx" can't be read, so the
        // height takes the ad's 500×50 scaled to that width: 50 × 800 / 500 = 80.
        assertSize(-1, 80, new BillboardBannerView(ctx, ad, mraid, "-1", "xpx"));

        PreviewSettings.setPreviewWidth("320px");
        PreviewSettings.setPreviewHeight("25dp");
        // "320px" stays 320, and "25dp" doubles to 50.
        assertSize(320, 50, new BillboardBannerView(ctx, ad, mraid));
        PreviewSettings.setPreviewRequestUrl("p.test/ad?t=[TIMESTAMP]");
        String uri = new AdRequestBuilder().getUri();
        assertTrue(uri, uri.matches("http://p\\.test/ad\\?t=\\d+"));
        PreviewSettings.setPreviewOrientation(Configuration.ORIENTATION_LANDSCAPE);
        Intent intent = new Intent(ctx, AdActivity.class).putExtra("ad_data", ad);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
                Robolectric.buildActivity(AdActivity.class, intent).setup().get().getRequestedOrientation());
    }
}
