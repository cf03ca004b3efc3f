/*
 * Shows one ad full screen with a close image in the top-right corner. It reads the ad from an
 * intent extra and hands it to a banner view driven by an MRAID controller. onCreate builds the
 * layout, sends the visibility hit, marks the ad viewable and registers a receiver that closes
 * this screen when a broadcast names an equal ad. The close image, the controller's close request,
 * that broadcast and a failed creation all end in finish(), which moves the controller to hidden
 * and reports the close. The controller calls back here to open URLs, set orientation and hide the
 * close image.
 */
package com.gemius.sdk.adocean.internal.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.mraid.MraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidController.OrientationProperties;
import com.gemius.sdk.adocean.internal.mraid.MraidController.PlacementType;

import unnamed.AppUtils;
import unnamed.BillboardBannerView;
import unnamed.HitSender;
import unnamed.InterstitialAd;
import unnamed.MraidCallback;
import unnamed.PreviewSettings;
import unnamed.ResourceManager;
import unnamed.Logger;

@SuppressLint("RtlHardcoded")
public class InterstitialAdActivity extends Activity implements MraidCallback  {
	

	/**
	 * Action handled by finishReceiver; the broadcast's AD_DATA_INTENT_EXTRA carries the
	 * AdResponse whose screen should close.
	 */
	public static final String FINISH_ACTIVITY_ACTION = "finish_intersitial_ad_activity";
	public static final String AD_DATA_INTENT_EXTRA = "ad_data";
	public static final int TYPE_INTERSTITIAL = 1;
	public static final int TYPE_UNKNOWN = 0;
	private BillboardBannerView adView;
	private FrameLayout rootLayout;
	private ImageView closeImage;
	private AdResponse adResponse;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Only TYPE_INTERSTITIAL is ever assigned, in onCreate; finish() reports the close only for
	 * that value.
	 */
	private int adType;
	/**
	 * Set only by the close image, so finish() can pass on whether the user closed the ad.
	 */
	private boolean clickedClose;
	private DisplayMetrics displayMetrics;
	
	private MraidController mraidController = null;
	
	/**
	 * Sets RESULT_OK before finishing; every other way out keeps the RESULT_CANCELED set in
	 * onCreate.
	 */
	OnClickListener closeClickListener = new OnClickListener(){
		@Override
		public final void onClick(View v) {
			clickedClose = true;
			setResult(RESULT_OK);
			finish();
		}
	};
	
	BroadcastReceiver finishReceiver = new BroadcastReceiver(){
		@Override
		public final void onReceive(Context context, Intent intent) {
			AdResponse closedAd = (AdResponse) intent.getSerializableExtra(AD_DATA_INTENT_EXTRA);
			// Uses AdResponse.equals, so any ad with the same type and content closes this screen.
			// A missing or different extra compares false.
			if (adResponse.equals(closedAd)){
				InterstitialAdActivity.this.finish();
			}
		}
		
	};

	private void setOrientation(int orientation) {
		setRequestedOrientation(orientation);
	}
	
	@Override
	public void closeWidget() {
		finish();
	}
	
	/**
	 * Each step sits in its own try block, so a failure in cleanup never stops super.finish() from
	 * running.
	 */
	@Override
	public void finish() {
		
		try {
			unregisterReceiver(finishReceiver);
		} catch (Exception e) {
		}
		
		try {
			// Moves the MRAID state to hidden, which fires a stateChange event if the script has
			// loaded.
			mraidController.onClosed();
			if (adResponse != null) {
				Logger.d("Finish Activity type:" + adType + " ad Type:" + adResponse.getType());
				switch (adType) {
					case TYPE_INTERSTITIAL:
						// Passes whether the user tapped the close image.
						InterstitialAd.closeRunningAd(adResponse, clickedClose);
						break;
				}
			}
		} catch (Exception e) {
		}
		super.finish();
	}
	
	/**
	 * Converts density-independent pixels to pixels for this display; at density 2.0, 50 dp gives
	 * 100.
	 */
	public int getDipSize(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,getResources().getDisplayMetrics());
	}
	
	public FrameLayout getRootLayout() {
		return rootLayout;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-sizes the ad view to the screen size AppUtils now reports, so the view follows
		// rotation.
		int containerWidth = AppUtils.getScreenWidthPx();
		int containerHeight = AppUtils.getScreenHeightPx();
		if(adView!=null){
			adView.setLayoutParams(new FrameLayout.LayoutParams(containerWidth,containerHeight,Gravity.CENTER));
		}
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("AdActivity onCreate");
		super.onCreate(savedInstanceState);
		
		try {	
			adType = TYPE_INTERSTITIAL;
			mraidController = new MraidController(PlacementType.INTERSTITIAL, this);
			clickedClose = false;
			setResult(RESULT_CANCELED);
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Must come before setContentView, because a window feature cannot be requested after
			// content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			Display display = getWindowManager().getDefaultDisplay();
			displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);

			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			Logger.d("AdActivity Window Size:(" + screenWidth + "," + screenHeight + ")");
			
			// Runs only when the caller left orientation unspecified. It locks to the preview
			// orientation using the most flexible constant the API level offers: user-rotatable
			// from API 18, sensor-based from API 9, fixed below that. Any value other than
			// landscape picks portrait.
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
				if (PreviewSettings.getPreviewOrientation()==Configuration.ORIENTATION_LANDSCAPE) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
					}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}else{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}else{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
					}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}else{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}	
				}
			}

			rootLayout = new FrameLayout(this);
			rootLayout.setBackgroundColor(Color.BLACK);
			
			// If the intent has no extras, this throws, and the catch below finishes the activity.
			adResponse = (AdResponse) getIntent().getExtras().getSerializable(AD_DATA_INTENT_EXTRA);
			
			mraidController = new MraidController(PlacementType.INTERSTITIAL,this);

			FrameLayout adViewLayoutContainer = new FrameLayout(this);

			float density = getResources().getDisplayMetrics().density;
			
			int containerWidth = AppUtils.getScreenWidthPx();
			int containerHeight = AppUtils.getScreenHeightPx();
			
			// The view gets the controller stored in the field, which the callbacks and onDestroy
			// also use.
			adView = new BillboardBannerView(this,adResponse,mraidController);
			adView.setLayoutParams(new FrameLayout.LayoutParams(containerWidth,containerHeight,Gravity.CENTER));
			adViewLayoutContainer.addView(adView);
			
			closeImage = new ImageView(this);
			closeImage.setAdjustViewBounds(false);
			// 50 dp rounded to whole pixels; at density 3.0 this is 150.
			int imageSize = (int) (50 * density + 0.5f);
			LayoutParams imageLayoutParams = new LayoutParams(imageSize, imageSize, Gravity.RIGHT | Gravity.TOP);
			closeImage.setImageDrawable(ResourceManager.loadCloseButton(this));
			closeImage.setOnClickListener(closeClickListener);
			closeImage.setVisibility(View.VISIBLE);
			adViewLayoutContainer.addView(closeImage, imageLayoutParams);

			/* Add layout with ad view to root layout */
			rootLayout.addView(adViewLayoutContainer);
			
			// Sent once per creation, before the controller is told the ad is viewable.
			HitSender.sendHit(adResponse.getHitUrlOnVisible());
			
			mraidController.setIsAdVisible(true);

			setContentView(rootLayout );
			
			// Registered last, so a failure before this point reaches finish() with no receiver
			// registered. Only this app may send the broadcast: below API 33 through a signature
			// permission that the manifest declares.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(finishReceiver, new IntentFilter(FINISH_ACTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(finishReceiver, new IntentFilter(FINISH_ACTIVITY_ACTION), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
			
			Logger.d("AdActivity onCreate done");
		} catch (Throwable e) {
			Logger.d("Exception while creating InterstitialAd activity", e);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		Logger.d("AdActivity onDestroy");
		// The system may destroy the activity without finish(). Throws, ignored, when finish()
		// already unregistered the receiver.
		try {
			unregisterReceiver(finishReceiver);
		} catch (Exception e) {
		}
		if (mraidController != null) {
			// Tells the script the ad is no longer viewable; the null check covers a creation that
			// failed before the controller existed.
			mraidController.setIsAdVisible(false);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Logger.d("AdActivity onPause");
		super.onPause();
	}	
	
	@Override
	protected void onResume() {
		Logger.d("AdActivity onResume");
		super.onResume();
	}

	@Override
	public void openUrl(String url) {
		// The open hit is sent only when AppUtils reports the URL was opened. The URL's scheme
		// picks which hit URL is used.
		if (AppUtils.sendOpenUrlIntent(url)) {
			HitSender.sendHit(adResponse.getHitUrlOnOpen(url));
		}
	}
	
	@Override
	public void setOrientationProperties(OrientationProperties properties) {
		// The screen is locked to portrait or landscape only when the ad forbids changes and
		// forces one of them. Any other forced value, or permission to change, leaves orientation
		// unspecified.
		if(!properties.isAllowChange){
			if(properties.forceOrientation.equals(OrientationProperties.PORTRAIT)){
				setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else if(properties.forceOrientation.equals(OrientationProperties.LANDSCAPE)){
				setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else{
				setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}else{
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}	
	}
	
	@Override
	public void useCustomClose(final boolean customClose) {
		// This call comes through the WebView's JavaScript bridge, which does not run on the UI
		// thread, so the image is changed on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(customClose){
					// Only the drawable is removed. The image view keeps its place and click
					// listener, so tapping that corner still closes the ad.
					closeImage.setImageDrawable(null);
				}else{
					closeImage.setImageDrawable(ResourceManager.loadCloseButton(InterstitialAdActivity.this));
				}
			}
		});
	}
}
