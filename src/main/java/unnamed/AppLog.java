/*
 * Static logging helpers that pass a tag and a message straight to android.util.Log at the
 * matching level.
 */
package unnamed;

import android.util.Log;

/** Log of the panel app, straight to android.util.Log. */
public final class AppLog {
    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * With no message given, the throwable's toString is used as the message, or "null" when the
     * throwable is null.
     */
    public static void debug(String tag, Throwable t) {
        Log.d(tag, String.valueOf(t), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, Throwable t) {
        Log.w(tag, String.valueOf(t), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
