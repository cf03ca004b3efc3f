/*
 * Static helpers for screen size, memory, network, battery, opening URLs, parsing layout sizes and
 * saving preferences. Every helper that needs a context reads it from AppContext, so AppContext
 * must be set before they are called. Several helpers turn failures into fallback values (null,
 * false, -1 or 0) and log them instead of throwing.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Device and app helpers; all read the context kept in AppContext.
 */
public class AppUtils {

    /**
     * Returns null when the stream cannot be read.
     */
    public static String convertStreamToString(InputStream is) {
        try {
            return ObjectStore.readString(is);
        } catch (IOException e) {
            Logger.e("Cannot read stream", e);
            return null;
        }
    }

    private static DisplayMetrics getDisplayMetrics() {
        return AppContext.get().getResources().getDisplayMetrics();
    }

    public static int getScreenWidthPx() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPx() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp() {
        DisplayMetrics dm = getDisplayMetrics();
        // Pixels divided by density, then rounded: 1080 px at density 2.625 gives 411 dp.
        return Math.round(dm.widthPixels / dm.density);
    }

    public static int getScreenHeightDp() {
        DisplayMetrics dm = getDisplayMetrics();
        return Math.round(dm.heightPixels / dm.density);
    }

    /**
     * Memory limit of this app's heap, in megabytes.
     */
    public static int getMemoryClass() {
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Battery level from 0 to 1, or a negative value when unknown.
     */
    public static float getBatteryLevel() {
        // Passing a null receiver reads the sticky battery broadcast without registering anything.
        Intent battery = AppContext.get().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1f;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Covers missing extras and stops a division by zero. For example, level 45 on a scale of
        // 100 gives 0.45.
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        return level / (float) scale;
    }

    /**
     * Opens the URL in a new task. True only when an activity was started.
     */
    public static boolean sendOpenUrlIntent(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // AppContext may hold a context that is not an activity, and such a context can start
            // an activity only with this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.get().startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.w("Cannot open url: " + url, e);
            return false;
        }
    }

    /**
     * "Npx" gives N, "Ndp"/"Ndip" gives N * density rounded, anything else gives 0.
     */
    public static int parseLayoutValue(String value, float density) {
        try {
            // Pixels are truncated, not rounded: "12.9px" gives 12, while "10dp" at density 2
            // gives 20.
            if (value.endsWith("px")) {
                return (int) Float.parseFloat(value.substring(0, value.length() - 2));
            } else if (value.endsWith("dip")) {
                return Math.round(Float.parseFloat(value.substring(0, value.length() - 3)) * density);
            } else if (value.endsWith("dp")) {
                return Math.round(Float.parseFloat(value.substring(0, value.length() - 2)) * density);
            }
        } catch (NumberFormatException e) {
            Logger.w("Cannot parse layout value: " + value);
        }
        // Reached for an unknown suffix or for a number that cannot be parsed.
        return 0;
    }

    public static void commitOrApplyPreferences(SharedPreferences.Editor editor) {
        // apply updates the preferences in memory at once and writes them to disk in the
        // background, without reporting a failure.
        editor.apply();
    }
}
