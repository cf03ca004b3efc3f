/*
 * Sends a GET to the given URL on its own thread with the current user agent, logs the outcome and
 * ignores the response. A null or empty URL is skipped.
 */
package unnamed;

import android.text.TextUtils;

import java.net.URL;

/**
 * Sends a tracking hit (one GET, response ignored) on a new background thread.
 */
public class HitSender {

    public static void sendHit(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userAgent = UserAgent.getUserAgent();
                    HttpClient.doRequest(HttpClient.makeRequest(new URL(url), userAgent, null, null), userAgent, null, null, null);
                    Logger.d("Hit sent: " + url);
                } catch (Exception e) {
                    Logger.e("Cannot send hit: " + url, e);
                }
            }
        }).start();
    }
}
