/*
 * Holds one process-wide emitter host, normalised to a URL with a scheme and checked as a network
 * URL before it is stored.
 */
package unnamed;

import android.webkit.URLUtil;

public class EmitterConfig {
    private static String emitterHost;

    public static String getEmitterHost()
    {
        return emitterHost;
    }
    public static void setEmitterHost(String host)
    {
        String url = host;
        if(!host .startsWith("http://") && !host .startsWith("https://"))
            url= "http://" + host;

        if(!URLUtil.isNetworkUrl(url))
        {
            Logger.e("Invalid emitter host: " + host);
            throw new IllegalArgumentException("Invalid emitter host: " + host);
        }



        emitterHost = url;
    }
}
