/*
 * Process-wide static settings: the app name and version reported as name/version, switches for
 * cookies and logging, and the user agent for embedded web views.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

public class SdkConfig
{
    private static String appName;
    private static String appVersion;
    private static boolean loggingEnabled = false;
    private static boolean cookiesAllowed = true;
    public static final int MAX_REDIRECTS = 10;

    private static String stripSpaces(String str)
    {
        return str.replaceAll(" ", "");
    }

    public static boolean cookiesEnabled()
    {
        return cookiesAllowed;
    }

    public static void disableCookies(Context ctx)
    {
        // With a null context only the flag changes, and the stored cookies are kept.
        cookiesAllowed = false;
        if(ctx != null)
            GemiusCookieStore.getInstance(ctx).clear();
    }

    public static void enableCookies()
    {
        cookiesAllowed = true;
    }

    public static String getAppInfo()
    {
        // Returns null unless both parts are non-empty; after setAppInfo("My App!", "1.0 beta") it
        // gives MyApp/1.0beta.
        if(TextUtils.isEmpty(appName) || TextUtils.isEmpty(appVersion))
            return null;
        else
            return appName + "/" + appVersion;
    }

    public static String getSdkVersion()
    {
        return "1.2.6";
    }

    public static String getUA4WebView()
    {
        String userAgent=  UserAgent.getUserAgent();
        // Uses the device id saved so far; the background fetch below can only help later calls,
        // because this one has already read the id.
        String deviceId=AudienceUtils.getSavedDeviceId();
        if(!TextUtils.isEmpty(deviceId))
            userAgent=userAgent + " DeviceUID: " + deviceId;

        new Thread(new Runnable() {
            public final void run()
            {
                AudienceUtils.getDeviceId();
            }

        }
        ).start();// fetches the device id in the background
        // Only the first occurrence of the SDK token is swapped, marking the agent as the embedded
        // browser.
        return userAgent.replaceFirst("GemiusSDK/1.2.6", "EmbeddedBrowser");
    }

    public static boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }

    public static void setAppInfo(String name, String version)
    {
        // Spaces are removed from the name, then every run of non-alphanumeric characters; the
        // version loses only its spaces. Both arguments must be non-null.
        appName = stripSpaces(name).replaceAll("[^a-zA-Z0-9]+", "");
        if(!appName.equals(name))
            Logger.w("Config, AppName \"" + name + "\"is invalid, SDK auto convert to  \"" + appName + "\"");
        appVersion = stripSpaces(version);
        if(!appVersion.equals(version))
            Logger.w("Config, AppVer \"" + version + "\"is invalid, SDK auto convert to  \"" + appVersion + "\"");
    }

    public static void setLoggingEnabled(boolean enabled)
    {
        loggingEnabled = enabled;
    }

}
