/*
 * Runs the WIFI action against a local MockWebServer set as the user's collector prefix, then
 * checks the hit it sends. The checks cover the path, the user id, and an extra parameter of
 * pipe-separated key=value pairs that names the connected SSID and lists it with the scanned ones.
 * A second test runs WifiScanTask directly, with no scan results and the default connection info,
 * and checks that the current-network key stays unset.
 */
package com.gemius.mobilemeter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.modules.ActionType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import testing.Host;
import unnamed.WifiScanTask;

@RunWith(RobolectricTestRunner.class)
public class GemiusServiceWifiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);

    @Test
    public void wifiActionSendsTheSsidsToTheUsersCollector() throws Exception {
        MockWebServer server = new MockWebServer();
        // Port 0 lets the server pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The collector URL is a prefix: the hit is expected at /pfx/redot.gif under it.
        AudienceUserManager.setUser(new User("uid", "p", server.url("/pfx/").toString(), "t", "r"));
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        shadowOf(wifi).setScanResults(Arrays.asList(cafe));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home"); // getSSID() gives it in quotes
        shadowOf(wifi).setConnectionInfo(info);
        Robolectric.buildService(GemiusService.class,
                new Intent(app, GemiusService.class).setAction(ActionType.WIFI.getIntentAction())).create().startCommand(0, 1);
        Host.waitUntil(() -> server.getRequestCount() > 0);

        HttpUrl url = server.takeRequest().getRequestUrl();
        server.shutdown();
        assertEquals("/pfx/redot.gif", url.encodedPath());
        assertEquals("uid", url.queryParameter("id"));
        Map<String, String> extra = new HashMap<>();
        // The extra value looks like et=wifi|wifi-act=Home|wifi=Cafe,Home. Each entry is split on
        // = to fill the map, which is enough for these plain values.
        for (String entry : url.queryParameter("extra").split("\\|")) {
            extra.put(entry.split("=")[0], entry.split("=")[1]);
        }
        assertEquals("wifi", extra.get("et"));
        // The expected value has no quotes, so the quotes getSSID adds must be removed before
        // sending.
        assertEquals("Home", extra.get("wifi-act"));
        // Compared as sets, so the order of the comma list doesn't matter. The connected network
        // appears in the list next to the scan results.
        assertEquals(new HashSet<>(Arrays.asList("Cafe", "Home")), new HashSet<>(Arrays.asList(extra.get("wifi").split(","))));
    }

    @Test
    public void noCurrentNetworkWhenItsSsidIsUnknown() {
        shadowOf(wifi).setScanResults(new ArrayList<>());
        // The task runs on the test thread, and its collector's parameters are read directly
        // rather than through a request.
        WifiScanTask scan = new WifiScanTask(null);
        scan.run();
        assertNull(scan.getCollector().getParameters().get("wifi-act"));
    }
}
