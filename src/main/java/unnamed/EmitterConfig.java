package unnamed;

import android.webkit.URLUtil;

public class EmitterConfig {
    private static String emitterHost;

    public static String getEmitterHost()
    {
        return emitterHost;
    }
    public static void setEmitterHost(String s)
    {
        String url = s;
        if(!s .startsWith("http://") && !s .startsWith("https://"))
            url= (new StringBuilder("http://")).append(s).toString();

        // An invalid host throws after logging and leaves the previous host unchanged.
        if(!URLUtil.isNetworkUrl(url))
        {
            Logger.e((new StringBuilder()).append("Invalid emitter host: ").append(s).toString());
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid emitter host: ").append(s).toString());
        }



        emitterHost = url;
    }
}
