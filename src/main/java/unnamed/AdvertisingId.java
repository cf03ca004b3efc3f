/*
 * Supplies the device advertising ID to worker threads and caches it in a static field. On the
 * first call it checks that Play services is available. If it is, it posts an AsyncTask to the
 * main thread that reads the ID in the background. The task's completion step stores the ID in the
 * SDK preferences and in the static field, while the calling thread polls that field until it is
 * set. getAdvertisingIdFromSharedPref returns the stored copy without waiting. getAdvId must run
 * off the main thread, because the result is delivered there.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Reads the Android advertising ID through Google Play services.
 *
 * @hide
 */
public class AdvertisingId {

    /**
     * null means not yet known or still being fetched, and "" means it could not be read; any
     * non-null value is returned at once by later calls.
     */
    static String advertisingId;
    static String prefKey = "pref_advertising_id";

    /**
     * Return the Android Advertising ID
     *
     * @return the Android Advertising ID or empty string if it could not be read
     */
    public static String getAdvId() {

        // Also returns a cached "", so an availability check that failed once is not retried.
        if (advertisingId != null) return advertisingId;

        try {
            // Set before the check so that a failed check leaves "" cached for the next call.
            advertisingId = "";

            // Only a zero result resets the field to null, the marker the poll loop below waits
            // on; any other result returns "" and fetches nothing.
            if (PlayServicesChecker.getInstance().checkAvailability(AppContext.get()) == 0) {
                advertisingId = null;
            } else {
                return "";
            }

        } catch (final NoClassDefFoundError  | IllegalStateException e) {
            // Only called if Google Play services is not available!
            Log.e("GemiusSDK", "Google Play Services is REQUIRED for GemiusAudience and GemiusStream. Please add it to your project");
            // Ends the whole process instead of carrying on without the library.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // Created inside the main-thread runnable, so the task is built and started on the
                // main looper and its completion step runs there.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        String adid = "";
                        try {
                            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.get());
                            if (info == null)
                                return adid;

                            adid = info.getId();
                        } catch(IOException ex) {
                            Log.e("GemiusSDK", "GemiusSDK needs GooglePlayServices for get AdvertisingId. Without this lib, events will still be sent, using AndroidID as DeviceId");
                        } catch (IllegalStateException ex) {
                            Log.e("GemiusSDK", "GemiusSDK needs GooglePlayServices for get AdvertisingId. Without this lib, events will still be sent, using AndroidID as DeviceId");
                        } catch (GooglePlayServicesRepairableException ex) {
                            Log.e("GemiusSDK", "GemiusSDK needs GooglePlayServices for get AdvertisingId. Without this lib, events will still be sent, using AndroidID as DeviceId");
                        } catch (GooglePlayServicesNotAvailableException ex) {
                            Log.e("GemiusSDK", "GooglePlayServices not available now. GemiusSDK needs GooglePlayServices for get AdvertisingId. Without this lib, events will still be sent, using AndroidID as DeviceId");
                        }
                        // Each caught failure yields "", which becomes the cached value and ends
                        // the caller's wait.
                        return adid;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // Runs on the main thread; the preference is written before the field, so
                        // a waiter that sees the field can also read the stored copy.
                        SharedPreferences.Editor editor = AppContext.getSdkPreferences().edit();
                        editor.putString(prefKey, (String)o);
                        AppUtils.commitOrApplyPreferences(editor);
                        // This assignment is what releases the poll loop in the calling thread.
                        advertisingId = (String)o;
                    }

                }.execute();
            }
        });

        // Checked after posting: on the main thread the poll would block the looper that must run
        // onPostExecute, so the wait could never end.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("getAdvId inproperly called from main thread");
        }

        long time = 200; // ms
        // Polls every 200 ms with no timeout. An interrupt ends the wait, restored for the caller,
        // and gives "" as an id that could not be read.
        while (advertisingId == null) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "";
            }
        }
        return advertisingId;
    }

    /**
     * Reads only the stored copy, with no service call or wait; gives "" until a fetch has
     * completed once.
     */
    public static String getAdvertisingIdFromSharedPref(){
        return AppContext.getSdkPreferences().getString(prefKey,"");
    }
}
