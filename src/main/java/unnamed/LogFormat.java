/*
 * Formatting and parsing helpers for logging and UI text: short names for actions and pending
 * intents, dumps of maps and collections, clock times, query-string parsing and colored HTML text.
 * It also checks whether an intent resolves to an activity the app may start, and counts true
 * flags.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.IAction;
import com.gemius.mobilemeter.scheduler.GemiusPendingIntent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for properly formatting data.
 */
public final class LogFormat {

    /**
     * True for an activity of this app, or for an exported one with no permission or one that
     * the context reports as granted. False when nothing resolves.
     */
    public static boolean isInternalActivity(final Context context, final Intent intent) {
        // Flags 0 ask for default resolution; a null result means no activity handles the intent,
        // which yields false.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null
                && (context.getPackageName().equals(info.activityInfo.packageName)
                || (info.activityInfo.exported && (info.activityInfo.permission == null || context.checkCallingOrSelfPermission(
                info.activityInfo.permission) == PackageManager.PERMISSION_GRANTED)));
    }

    /**
     * Example: countTrue(true, false, true) is 2, and a call with no arguments gives 0.
     */
    public static int countTrue(final boolean... values) {
        int result = 0;
        for (boolean b : values) {
            result += b ? 1 : 0;
        }
        return result;
    }

    public static String decodeUrl(final String url, final String charset) {
        try {
            return URLDecoder.decode(url, charset);
        } catch (UnsupportedEncodingException ignored) {
            // An unknown charset name falls back to the deprecated one-argument decode, which uses
            // the platform default charset.
            return URLDecoder.decode(url);
        }
    }

    public static Spanned formatColoredText(final Context context, final int formattedStringResId, final int colorResId) {
        // The mask drops the alpha byte, so a color of 0xFF336699 is passed to the string's format
        // argument as 0x336699.
        int color = context.getColor(colorResId) & 0x00FFFFFF;
        return Html.fromHtml(context.getString(formattedStringResId, color));
    }

    public static Map<String, String> parseQuery(final String query) {
        Map<String, String> result = new HashMap<>();
        if (!TextUtils.isEmpty(query)) {
            // The whole query is decoded before it is split, and a null or empty query gives an
            // empty map.
            String decoded = decodeUrl(query, "UTF-8");
            for (String part : decoded.split("&")) {
                String[] kv = part.split("=");
                // Only exact key=value pairs are kept: a=1&b&c=2=3&d= gives just a=1, since b has
                // no value, c has two equals signs and split drops d's empty value. A repeated key
                // keeps its last value.
                if (kv.length == 2) {
                    result.put(kv[0], kv[1]);
                }
            }
        }
        return result;
    }

    /*
     * Map to string (logging)
     */
    public static String mapToString(final Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        // The header shows the map's class name and its hash code in hex, in the same layout as
        // Object.toString.
        builder.append(map.getClass().getName()).append('@').append(Integer.toHexString(map.hashCode())).append(" {\n");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A null key or value is written as null.
            builder.append("  '").append(String.valueOf(entry.getKey())).append("' = '").append(String.valueOf(entry.getValue())).append("'\n");
        }
        builder.append('}');
        return builder.toString();
    }

    public static String formatTime(final Date time) {
        // A new formatter is made on each call; it prints 24-hour time with milliseconds in the
        // default time zone, for example 13:05:09:042.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS", Locale.US);
        return format.format(time);
    }

    /** @see #formatTime(java.util.Date) */
    public static String formatTime(final long time) {
        return formatTime(new Date(time));
    }

    /*
     * Collection to string (logging)
     */
    public static String iterableToString(final Iterable iterable) {
        // An ArrayList of a and b gives ArrayList{, then a with a comma and b each on an indented
        // line, then } on its own line; an empty one skips the loop and gives ArrayList{}.
        StringBuilder builder = new StringBuilder(iterable.getClass().getSimpleName());
        builder.append('{');
        for (Iterator iter = iterable.iterator(); iter.hasNext(); ) {
            builder.append("\n  ").append(iter.next());

            if (iter.hasNext()) {
                builder.append(',');
            } else {
                builder.append("\n}");
                return builder.toString();
            }
        }

        builder.append('}');
        return builder.toString();
    }

    public static String describeActionType(final ActionType actionType) {
        return actionType == null ? "[null]" : simpleName(actionType.getIntentAction());
    }

    public static String describePendingIntent(final GemiusPendingIntent pendingIntent) {
        return pendingIntent == null ? "[null]" : simpleName(pendingIntent.getIntentAction());
    }

    public static String simpleName(final String qualifiedName) {
        // Keeps the text after the last dot, so a.b.C gives C; a name without a dot is returned
        // whole because lastIndexOf gives -1.
        return qualifiedName == null ? "[null]" : qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }

    public static String describeAction(final IAction action) {
        return action == null ? "[null]" : describeActionType(action.getActionType());
    }
}
