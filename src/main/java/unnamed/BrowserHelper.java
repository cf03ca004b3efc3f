/*
 * Finds a browser, builds intents that open URLs in it, and later kills the background processes
 * of each browser it was used for. pickBrowser asks the package manager which activities can view
 * a sample http URL and takes the first match. buildViewIntent targets that activity directly and
 * records its package. cancelAll kills every recorded package and then forgets them. The two
 * synchronized methods share the package set.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.gemius.mobilemeter.application.GemiusApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowserHelper {
    private static final String TAG = "n7.BrowserHelper";
    private static final String PROBE_URL = "http://www.example.com";

    /** Packages of the browsers launched by buildViewIntent, killed by cancelAll. */
    private static final Set<String> launchedPackages = new HashSet<>();

    /**
     * An activity that views http URLs, or null when there is none.
     */
    public static BrowserInfo pickBrowser(TaskHost host) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PROBE_URL));
        // Only activities in the default category are counted, the same ones a startActivity call
        // would reach.
        List<ResolveInfo> infos = host.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (infos == null || infos.isEmpty()) {
            return null;
        }

        // Takes the first activity the package manager lists.
        ActivityInfo activityInfo = infos.get(0).activityInfo;
        return new BrowserInfo(activityInfo.packageName, activityInfo.name);
    }

    public static synchronized Intent buildViewIntent(String url, BrowserInfo info) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName(info.getPackageName(), info.getActivityName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchedPackages.add(info.getPackageName());
        return intent;
    }

    public static synchronized void cancelAll() {
        ActivityManager activityManager = (ActivityManager) GemiusApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (String packageName : launchedPackages) {
            AppLog.debug(TAG, "Killing background processes of " + packageName);
            // Affects only processes the system already treats as background, and needs the
            // KILL_BACKGROUND_PROCESSES permission.
            activityManager.killBackgroundProcesses(packageName);
        }

        // Cleared so that a later call targets only the browsers launched since this one.
        launchedPackages.clear();
    }
}
