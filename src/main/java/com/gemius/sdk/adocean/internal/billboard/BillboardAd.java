package com.gemius.sdk.adocean.internal.billboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.mraid.MraidController;

import java.util.List;
import java.util.Map;
import java.util.Timer;

import unnamed.AdListener;
import unnamed.AdRefreshTask;
import unnamed.AdRequestBuilder;
import unnamed.AppContext;
import unnamed.AppUtils;
import unnamed.BillboardBannerView;
import unnamed.HitSender;
import unnamed.JsonAdRequestHandler;
import unnamed.Logger;
import unnamed.MraidCallback;

/**
 * Fetches ads on a background thread, shows them on the main thread, and reschedules reloads only
 * while the window is visible.
 */
public class BillboardAd extends FrameLayout implements MraidCallback {

	private final String TAG = "BillboardAd";

	private Context context;

	private Timer reloadTimer;

	private int reloadInterval;

	private boolean richAdsAllowed;

	private AdResponse adResponse;

	private BroadcastReceiver screenStateReceiver;

	private AdRequestBuilder request = new AdRequestBuilder();

	/**
	 * Bound to the looper of the thread that constructs the view. Work from the request thread is
	 * posted through it.
	 */
	private Handler handler = new Handler();

	private String placementId;

	private String layoutHeight;

	private String layoutWidth;

	private MraidController mraidController;

	private Thread requestThread;

	AdListener adStateListener;

	boolean isVisible;

	private BillboardBannerView currentView;

	private BillboardBannerView nextView;

    /**
     * Runs through handler after a response arrives. Any exception hides the ad and reports onFail
     * to the listener instead of onAdReady.
     */
    private final Runnable showAdRunnable = new Runnable() {
        public final void run() {
			try {
				if (adResponse.getType() == Ad.Type.BILLBOARD) {
					if (adResponse.isEmpty()) {
						handleLoadError("Received empty ad");
						return;
					}
					setVisibility(View.VISIBLE);

                    if (layoutWidth != null && layoutHeight != null) {
						nextView = new BillboardBannerView(context, adResponse, mraidController, layoutWidth, layoutHeight);
					} else {
						nextView = new BillboardBannerView(context, adResponse, mraidController);
					}
					ViewGroup.LayoutParams bannerParams = nextView.getLayoutParams();
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bannerParams.width, bannerParams.height, Gravity.CENTER);
					// The new banner is added before the old one is removed.
					addView(nextView, layoutParams);
					if (currentView != null) {
						removeView(currentView);
					}
					currentView = nextView;
					// onAdReady(true) is sent only when the banner reports itself loaded.
					if (currentView != null && currentView.isLoaded()) {
						handler.post(new Runnable() {
							public void run() {
								if (adStateListener != null) {
									adStateListener.onAdReady(true);
								}
							}
						});
					}
					HitSender.sendHit(adResponse.getHitUrlOnVisible());
					mraidController.setIsAdVisible(true);
				} else if (adResponse.getType() == Ad.Type.EMPTY) {
					handleLoadError("Received empty placement");
				} else {
					handleLoadError("Loaded ad is not a billboard");
				}
				// Reached on both success and load error. handleLoadError also schedules through
				// hideAd, and the second call cancels the first timer.
				scheduleReload();
			} catch (final Exception e) {
				Logger.w(TAG + " - loading ad failed: " + e.toString());
				hideAd();
				handler.post(new Runnable() {
					public void run() {
						if (adStateListener != null) {
							adStateListener.onFail(e);
						}
					}
				});
			}
		}
	};

	public BillboardAd(Context context) {
		super(context);
		initView(context);
	}

	public BillboardAd(Context context, String placementId) {
		super(context);
		setPlacementId(placementId);
		initView(context);
	}

	public BillboardAd(Context context, AttributeSet attrs) {
		super(context, attrs);
		readLayoutSize(attrs);
		initView(context);
	}

	public BillboardAd(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readLayoutSize(attrs);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		setVisibility(View.GONE);
		// Zero means scheduleReload uses its 30-second default when there is no response.
		reloadInterval = 0;
		AppContext.set(context.getApplicationContext());
		mraidController = new MraidController(MraidController.PlacementType.BILLBOARD, this);
		screenStateReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Screen off stops refreshing. ACTION_USER_PRESENT, sent after unlock, resumes it,
				// but only while the ad window is visible.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (isVisible) {
						Logger.d(TAG + " Screen sleep with ad in foreground, disable refresh");
						cancelReloadTimer();
					} else {
						Logger.d(TAG + " Screen sleep but ad in background; refresh should already be disabled");
					}
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					if (isVisible) {
						restartRefresh();
						Logger.d(TAG + " Screen wake / ad in foreground, reset refresh");
					} else {
						Logger.d(TAG + " Screen wake but ad in background; don't enable refresh");
					}
				}
			}
		};

		//disable rich ads on low end devices
		richAdsAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (AppUtils.getMemoryClass() > 16);
	}

	private void readLayoutSize(AttributeSet attrs) {
		if (attrs != null) {
			// Raw XML strings are kept and handed to the banner view unchanged. setLayoutParams
			// later overwrites them.
			String width = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");
			String height = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
			Logger.d(TAG + " requested layout size: " + width + " , " + height);
			layoutWidth = width;
			layoutHeight = height;
		}
	}

    private void handleLoadError(String error) {
        Logger.w(this.TAG + " - loading ad failed: " + error);
        this.hideAd();
        this.handler.post(new Runnable() {
            public final void run() {
                if (BillboardAd.this.adStateListener != null) {
                    BillboardAd.this.adStateListener.onAdReady(false);
                }

            }
        });
    }

    /**
     * closeWidget and onDetachedFromWindow both unregister, so a second call lands in the catch.
     */
    private void unregisterScreenReceiver() {
		try {
			context.unregisterReceiver(screenStateReceiver);
		} catch (Exception e) {
			Logger.e(TAG + " Failed to unregister screen state broadcast receiver (never registered).");
			//Receiver not registered, ignore
		}
	}

	final void cancelReloadTimer() {
		if (reloadTimer != null) {
			try {
				Logger.d(TAG + " cancel reload timer");
				reloadTimer.cancel();
				reloadTimer = null;
			} catch (Exception e) {
				Logger.e(TAG + " unable to cancel mReloadTimer", e);
			}
		}
	}

     /**
      * With a positive refresh interval, the reload is rescheduled. Otherwise a new load starts
      * only when nothing has been fetched or shown, and a shown ad without refresh stays as is.
      */
     final void restartRefresh() {
        Logger.d(TAG + " response: " + adResponse);
        if ((adResponse != null) && (adResponse.getRefreshInterval() > 0)) {
            scheduleReload();
        } else if ((adResponse == null) || (currentView == null)) {
            load();
        }
    }

	private void scheduleReload() {
        int reloadTime;
        Logger.d(TAG + " start reload timer");
        // Cancelling first leaves at most one pending reload however often this runs.
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        if (adResponse != null) {
            // reloadInterval, in seconds, is set on the response before it is read back. A
            // non-positive result stops reloading.
            adResponse.setRefresh(reloadInterval);
            if (adResponse.getRefreshInterval() <= 0) {
                return;
            }
            reloadTime = adResponse.getRefreshInterval() * 1000;
        } else {
            // Outside 1..29 seconds the delay falls back to 30 s: 10 gives 10000 ms, while 0 or 60
            // give 30000 ms.
            if (reloadInterval <= 0 || reloadInterval >= 30) {
                reloadTime = 30 * 1000;
            } else {
                reloadTime = reloadInterval * 1000;
            }
        }
        this.reloadTimer = new Timer();
        Logger.d(TAG + " set timer: " + reloadTime);
        // The task runs on the Timer's own thread, not the main thread.
        this.reloadTimer.schedule(new AdRefreshTask(this), reloadTime);
    }

	/**
	 * Posted because callers include the request thread. Hiding also schedules a reload, so an
	 * empty or failed placement is retried.
	 */
	private void hideAd() {
		handler.post(new Runnable() {
			public void run() {
				if (currentView != null) {
					removeView(currentView);
				}
				currentView = null;
				setVisibility(View.GONE);
				if (mraidController != null) {
					mraidController.onClosed();
					mraidController.setIsAdVisible(false);
				}
				scheduleReload();
			}
		});
	}

	public final void loadNextAd() {
		Logger.d(TAG + " load next ad");
		load();
	}

	@Override
	public void closeWidget() {
		unregisterScreenReceiver();
		HitSender.sendHit(adResponse.getHitUrlOnClose());
		handler.post(new Runnable() {
			public void run() {
				setVisibility(View.GONE);
			}
		});
	}

	public void load() {
		// Both skip branches return without any listener callback.
		if (TextUtils.isEmpty(placementId)) {
			Logger.d(TAG + " - placement id not set, skipping load");
		} else if (!richAdsAllowed) {
			Logger.w("Cannot request rich adds on low memory devices");
		} else {
			Logger.d(TAG + " load content");
			// Only one request runs at a time. A load() made while one is in flight is dropped.
			if (requestThread == null) {
				requestThread = new Thread(new Runnable() {
					public void run() {
						Logger.d(TAG + " starting request thread");
						JsonAdRequestHandler requestHandler = new JsonAdRequestHandler();
                        try {
                            // Written here on the request thread and read later on the main
                            // thread.
                            adResponse = (AdResponse) requestHandler.sendRequest(request);
                            if (adResponse != null) {
                                Logger.d(TAG + " response received");
                                handler.post(showAdRunnable);
                                // The loaded hit goes out right after posting, before the view is
                                // shown.
                                HitSender.sendHit(adResponse.getHitUrlOnLoaded());
                            } else {
                                // A null response is reported as a failure.
                                final Exception e = new RuntimeException("Empty server response. Is placementId correct?");
                                Logger.w(TAG + " - loading ad failed: " + e.toString());
                                hideAd();
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (adStateListener != null) {
                                            adStateListener.onFail(e);
                                        }
                                    }
                                });
                            }
                        } catch (final Throwable e) {
                            Logger.w(TAG + " - loading ad failed: " + e.toString());
                            hideAd();
                            handler.post(new Runnable() {
                                public void run() {
                                    if (adStateListener != null) {
                                        adStateListener.onFail(e);
                                    }
                                }
                            });
                        }
                        // Clearing this lets the next load() start a new thread.
                        requestThread = null;
						Logger.d(TAG + " finishing request thread");
					}
				});
				// Also clears requestThread so an escaped exception does not block later loads.
				requestThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						Logger.e(TAG + " Exception in request thread", e);
						requestThread = null;
					}
				});
				requestThread.start();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The receiver is registered on attach and unregistered on detach or close.
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(screenStateReceiver, screenStateFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterScreenReceiver();
		mraidController.setIsAdVisible(false);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Window visibility alone starts and stops the refresh timer.
		if (visibility == View.VISIBLE) {
			isVisible = true;
			restartRefresh();
		} else {
			isVisible = false;
			cancelReloadTimer();
		}
	}

	@Override
	public void openUrl(String url) {
		if (AppUtils.sendOpenUrlIntent(url)) {
			// The open hit is sent only if the URL intent was sent.
			HitSender.sendHit(adResponse.getHitUrlOnOpen(url));
		}
	}

	@Override
	public void setOrientationProperties(MraidController.OrientationProperties props) {
		//not supported
	}

	@Override
	public void useCustomClose(boolean isCustomClose) {
		//not supported
	}

	public void setAdStateListener(AdListener listener) {
		this.adStateListener = listener;
	}

	public void setClusterVariables(Map<String, List<Integer>> clusterVariables) {
		request.setClusterVariables(clusterVariables);
	}

	public void setCustomRequestParam(String param, String value) {
		request.setCustomRequestParam(param, value);
	}

	public void setKeywords(List<String> keywords) {
		request.setKeywords(keywords);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		Logger.d(TAG + " setLayoutParams : " + params.width + " , " + params.height);

        // Stored as strings of the raw ints, e.g. MATCH_PARENT becomes "-1" and 300 becomes "300".
        // After a show, nextView and currentView are the same banner.
        this.layoutWidth = String.valueOf(params.width);
        this.layoutHeight = String.valueOf(params.height);
        if (this.nextView != null) {
            this.nextView.changeSize(this.layoutWidth, this.layoutHeight);
        }
	}

	public void setNumericalVariables(Map<String, Integer> numericalVariables) {
		request.setNumericalVariables(numericalVariables);
	}

	public void setPlacementId(String id) {
		if (TextUtils.isEmpty(id)) {
			// Null or empty ids are rejected here, so load() skips only when no id was ever set.
			throw new IllegalArgumentException("Placement id cannot be null nor empty");
		}
		placementId = id;
		request.setPlacementId(placementId);
	}

	/**
	 * In seconds. Takes effect at the next scheduleReload.
	 */
	public void setReloadInterval(int reloadInterval) {
		this.reloadInterval = reloadInterval;
	}

}
