/*
 * Holds the application Context that other SDK classes fetch, and lazily opens the SDK's private
 * preferences file from it. set must be called first; until then get and getSdkPreferences both
 * return null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @hide
 */
public class AppContext {
    private static Context appContext;
    private static SharedPreferences sdkPreferences;

    public static Context get()
    {
        return appContext;
    }

    public static synchronized SharedPreferences getSdkPreferences()
    {
        if (appContext == null)
            return null;

        if (sdkPreferences == null) {
            sdkPreferences = AppContext.get().getSharedPreferences("GemiusSDK", Context.MODE_PRIVATE);
        }
        return sdkPreferences;

    }

    public static void set(Context c)
    {
        appContext = c.getApplicationContext();
    }
}
