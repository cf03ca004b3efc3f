/*
 * Loads one interstitial ad on a background thread and shows it full screen in an AdActivity
 * started from the caller's Activity. load() runs at most one request thread at a time and keeps
 * the response only when it is a non-empty interstitial. It reports readiness or failure to the
 * listener through a Handler made in the constructor. open() either shows the loaded ad, or marks
 * openWhenReady and starts a load so the ad opens once it arrives. Shown ads are recorded in a
 * static map keyed by ad id, which closeRunningAd uses to find the owning instance and send it
 * onAdClosed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.gemius.sdk.adocean.AdActivity;
import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterstitialAd {
    private String placementId;
    private Context context;
    private Handler handler;
    /**
     * Written on the request thread and read by open() and close() on other threads; it is
     * non-null only while a non-empty interstitial is held.
     */
    private volatile AdResponse adResponse;
    AdListener adStateListener;
    /**
     * Non-null while a request runs; load() uses it to refuse a second concurrent request, and
     * both the end of the request and the uncaught-exception handler reset it.
     */
    private volatile Thread requestThread;
    /**
     * Set by open() when no ad is loaded yet; the request thread then calls open() itself once the
     * ad is ready.
     */
    private boolean openWhenReady;
    private boolean richAdsSupported;
    /**
     * Shared by all instances: maps an opened ad's id to the InterstitialAd that opened it, filled
     * in open() and emptied in closeRunningAd.
     */
    @SuppressLint("UseSparseArrays") private static HashMap runningAds = new HashMap();
    private AdRequestBuilder adRequest = new AdRequestBuilder();


    public InterstitialAd(Context context, String placementId)
    {
        richAdsSupported = true;
        // The application context is stored before the placement id is checked, so it is set even
        // when the constructor then throws.
        AppContext.set(context.getApplicationContext());
        this.context = context;
        this.placementId = placementId;
        adRequest.setPlacementId(this.placementId);
        requestThread = null;
        // A Handler made with no arguments binds to the constructing thread's Looper, so listener
        // callbacks run on that thread, which must have a Looper.
        handler = new Handler();
        if(this.placementId == null || this.placementId.length() == 0)
        {
            Logger.e("Placement id cannot be null or empty");
            throw new IllegalArgumentException("Placement id cannot be null or empty");
        } else
        {
            Logger.d("InterstitialAd Publisher Id:" + this.placementId);
            // Rich ads need API 9 or later and a memory class above 16; otherwise load() returns
            // at once without requesting.
            richAdsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && AppUtils.getMemoryClass() > 16;
            return;
        }
    }

    /**
     * Clears adResponse so a later open() loads again. It also clears openWhenReady so the failed
     * load cannot open anything.
     */
    private void reportLoadError(String reason)
    {
        Logger.w("Loading interstitial ad failed: " + reason);
        openWhenReady = false;
        if(adStateListener != null)
        {
            handler.post(new Runnable() {
                public final void run() {
                    adStateListener.onAdReady(false);
                }
            });
        }
        adResponse = null;
    }

    /**
     * Unlike reportLoadError, leaves adResponse untouched and passes the exception to onFail
     * instead of calling onAdReady(false).
     */
    private void reportLoadException(Throwable exception) {
        Logger.w("Loading interstitial ad failed: " + exception);
        openWhenReady = false;
        if(adStateListener != null) {
            handler.post(new Runnable() {
                public final void run() {
                    adStateListener.onFail(exception);
                }
            });
        }
    }

    /**
     * Sends the close hit and broadcasts the finish intent carrying the ad, then removes the owner
     * from runningAds by ad id; if no owner is found, no listener is notified.
     */
    public static void closeRunningAd(AdResponse adResponse, boolean unused)
    {
        HitSender.sendHit(adResponse.getHitUrlOnClose());
        Intent intent = new Intent("finish_intersitial_ad_activity");
        intent.putExtra("ad_data", adResponse);
        AppContext.get().sendBroadcast(intent);
        InterstitialAd interstitialAd = (InterstitialAd)runningAds.remove(Long.valueOf(adResponse.getId()));
        if(interstitialAd == null)
        {
            Logger.d("Cannot find InterstitialAd with running ad: " + adResponse.getId());
            return;
        }
        Logger.d("Notify closing event to InterstitialAd with running ad: " + adResponse.getId());
        if(interstitialAd.adStateListener != null)
        {
            interstitialAd.handler.post(new Runnable() {
                public final void run() {
                    interstitialAd.adStateListener.onAdClosed();
                }
            });
        }
    }

    public void close()
    {
        openWhenReady = false;
        if (adResponse != null) {
            closeRunningAd(adResponse, false);
        }
    }

    public void load()
    {
        if(!richAdsSupported)
        {
            Logger.w("Cannot request rich adds on low memory devices");
            return;
        }
        // Only one request runs per instance; a call while one is in flight just logs a warning.
        if(requestThread == null)
        {
            // Clearing the old ad first means open() cannot show it while the new request is
            // pending.
            adResponse = null;
            requestThread = new Thread(new Runnable() {
                public final void run() {
                    Logger.d("starting request thread");
                    try {
                        JsonAdRequestHandler requestHandler = new JsonAdRequestHandler();
                        // Kept in a local until checked, so open() never shows a rejected ad.
                        AdResponse response = (AdResponse) requestHandler.sendRequest(adRequest);
                        if (response != null) {
                            HitSender.sendHit(response.getHitUrlOnLoaded());
                            Ad.Type type = response.getType();
                            if (type == Ad.Type.INTERSTITIAL) {
                                if (response.isEmpty()) {
                                    reportLoadError("Received empty ad");
                                } else {
                                    adResponse = response;
                                    if (adStateListener != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                adStateListener.onAdReady(true);
                                            }
                                        });
                                    }
                                    // Here open() runs on the request thread, not the caller's,
                                    // and clears openWhenReady before starting the activity.
                                    if (openWhenReady)
                                        open();
                                }
                            } else if (type == Ad.Type.EMPTY) {
                                reportLoadError("Received empty placement");
                            } else {
                                reportLoadError("Loaded ad is not an interstitial");
                            }
                        } else {
                            // A null response is reported as a failure through onFail, not
                            // onAdReady(false).
                            reportLoadException(new RuntimeException("Empty server response. Is placementId correct?"));
                        }
                    } catch (Throwable e) {
                        reportLoadException(e);
                    }
                    Logger.d("finishing ad request thread");
                    // Reset after every handled outcome, including caught failures, so the next
                    // load() can start a new request.
                    requestThread = null;
                }

            });


                    requestThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        public final void uncaughtException(Thread thread, Throwable throwable) {
                            Logger.e("Handling exception in ad request thread", throwable);
                            requestThread = null;
                        }
                    });

                    requestThread.start();
                    return;
                }
                Logger.w("Request thread already running");
            }

            /**
             * With an ad loaded, the context must be an Activity; a failed cast is caught by the
             * generic handler and reported through onFail.
             */
            public void open () {
                if (adResponse == null) {
                    openWhenReady = true;
                    load();
                } else {
                    openWhenReady = false;
                    Activity activity = (Activity) context;
                    AdResponse response = adResponse;
                    try {
                        if (AppUtils.isNetworkAvailable()) {
                            // The current time in milliseconds becomes the ad id, which
                            // closeRunningAd later uses to find this instance in runningAds.
                            response.setId(System.currentTimeMillis());
                            Logger.v("Opening full screen ad");
                            Intent intent = new Intent(activity, AdActivity.class);
                            intent.putExtra("ad_data", response);
                            activity.startActivityForResult(intent, 0);
                            runningAds.put(Long.valueOf(response.getId()), this);
                        } else {
                            reportLoadException(new RuntimeException("Cannot open full screen ad. No network available."));
                        }
                    } catch (ActivityNotFoundException e) {
                        reportLoadException(e);
                        Logger.e("Cannot open full screen ad - activity com.gemius.sdk.adocean.AdActivity has to be declared in AndroidManifest.xml");
                    } catch (Exception exception) {
                        reportLoadException(exception);
                        Logger.e("Unknown exception while opening full screen ad", exception);
                    }
                }
            }

            public void setAdStateListener (AdListener adListener){
                adStateListener = adListener;
            }

            /**
             * Request settings are stored in adRequest and read when the request thread sends it.
             */
            public void setClusterVariables (Map clusterVariables){
                adRequest.setClusterVariables(clusterVariables);
            }

            public void setCustomRequestParam (String param, String value){
                adRequest.setCustomRequestParam(param, value);
            }

            public void setKeywords (List keywords){
                adRequest.setKeywords(keywords);
            }

            public void setNumericalVariables (Map numericalVariables){
                adRequest.setNumericalVariables(numericalVariables);
            }
        }
