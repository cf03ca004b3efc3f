/*
 * Builds and caches the User-Agent string for HTTP calls. It is made of optional app info, a fixed
 * SDK token and the parenthesized part of the WebView default agent. The build runs on the main
 * thread. getUserAgent builds directly when called there; otherwise it posts the build to the main
 * looper and waits on a shared lock until notified. After the first build, the static field is
 * reused.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

/**
 * @hide
 */
public class UserAgent {

    private static String userAgent;
    /**
     * Guards the handoff between a waiting caller and the main-thread build in getUserAgent.
     */
    private static Object lock = new Object();

    private static String readWebViewUserAgent(Context context) {
        String value = null;

        try{
            // Reflection makes a WebSettings without a WebView; any failure falls back to creating
            // a real WebView, which needs the main thread.
            final Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                final WebSettings settings = constructor.newInstance(context, null);
                value = settings.getUserAgentString();
            } finally {
                // In the finally so accessibility is reset even when newInstance throws.
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            value = new WebView(context).getSettings().getUserAgentString();
        }
        return value;
    }

    /**
     * Return string used as User-Agent in HTTP calls
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                userAgent = getUserAgentMainThread();
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The build holds the lock, and the caller holds it from its null check
                        // until wait releases it, so notifyAll cannot fire in that gap and be
                        // missed.
                        synchronized (lock) {
                            getUserAgentMainThread();
                            lock.notifyAll();
                        }
                    }
                });
                synchronized (lock) {
                    if (userAgent == null){
                        try {
                            // Waits with no timeout; on interrupt it falls through and returns the
                            // field, which may still be null.
                            lock.wait();
                        } catch (InterruptedException e) {
                            // restored for the caller
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        return userAgent;
                    }
                }
            }
        }

        return userAgent;
    }

    public static String getUserAgentMainThread() {
        if (userAgent == null) {
            Context context = AppContext.get();

            // Layout is optional app info, then a fixed SDK token, then the WebView agent from its
            // first "(" onward.
            // Built in a local and stored only when whole, as other threads read the field unlocked.
            String agent = "GemiusSDK/1.2.6 ";

            if (SdkConfig.getAppInfo() != null) {
                agent = "" + SdkConfig.getAppInfo() + " " + agent;
            }

            try {
                // Below API 17 only the reflective path is used; from 17 the static default is
                // tried first, with reflection as fallback.
                String webviewUA = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? null : readWebViewUserAgent(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        webviewUA = WebSettings.getDefaultUserAgent(context);
                    } catch (Exception e) {
                        webviewUA = readWebViewUserAgent(context);
                        e.printStackTrace();
                    }
                }

                // Keeps the agent from its first "(": for an app info "App 1.0" and a WebView
                // agent "X/1 (Linux; Android 10) Y", the result is "App 1.0 GemiusSDK/1.2.6
                // (Linux; Android 10) Y". If there is no "(" or no agent, the throw is caught and
                // the SDK part alone is kept.
                agent += webviewUA.substring(webviewUA.indexOf("("));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            userAgent = agent;
        }
        return userAgent;
    }
}
