/*
 * Connects an ad's MRAID script in a WebView to the native screen that hosts it. Its
 * JavaScript-facing methods answer queries for version, placement, state and viewability, and pass
 * close, open, orientation and custom-close requests to a MraidCallback. The host calls onLoaded,
 * onClosed and setIsAdVisible to change state, which pushes events back through a
 * JavascriptInvoker. Events are sent only once an invoker is set and the script has called
 * mraidJsLoaded. Setting a different invoker resets the state to loading.
 */
package com.gemius.sdk.adocean.internal.mraid;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import unnamed.AppUtils;
import unnamed.JavascriptInvoker;
import unnamed.Logger;
import unnamed.MraidCallback;

public class MraidController {
	
	/**
	 * Starts at LOADING; onLoaded moves it to DEFAULT once, and onClosed moves it to HIDDEN.
	 */
	private ViewState mViewState = ViewState.LOADING;
	private boolean mIsViewable = false;
	
	private boolean mIsAllowOrientationChange = true;
	private String mForceOrientation = "none";

	/**
	 * Script text read once when the class loads, or null if neither resource exists.
	 */
	private static String sMraidJs;
	private PlacementType mPlacementType;
	private JavascriptInvoker mWebviewInterface;
	private MraidCallback mWidgetInterface;
	private boolean mMraidJsLoaded = false;

	public enum PlacementType {
		BILLBOARD, INTERSTITIAL
	}

	public enum ViewState {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
	}

	static {
		InputStream is = MraidController.class.getResourceAsStream("/res/drawable/mraid.js");	
		if (is == null) {
			is = MraidController.class.getResourceAsStream("/assets/mraid.js");
		}
		try {
			if (is != null) {
				sMraidJs = AppUtils.convertStreamToString(is);
				is.close();
			}
		} catch (IOException e) {
			Logger.e("Can not close input stream", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.e("Can not close input stream", e);
				}
			}
		}
	}

	public MraidController(PlacementType aType, MraidCallback aWidgetInterface) {
		mPlacementType = aType;
		mWidgetInterface = aWidgetInterface;
	}

	public static String getMraidJs() {
		return sMraidJs;
	}

	private void onError(String aAction, String aMessage) {
		Logger.e("mraid - calling \"error\" event: action=" + aAction + " ,message=" + aMessage);
		onEvent("error", "'" + aMessage + "', " + aAction + "'");
	}

	/**
	 * Builds a call such as mraid.onEvent('viewableChange',true). Parameters are inserted as
	 * given, so callers quote string values themselves. Events sent before the script reports
	 * loaded are dropped, not queued.
	 */
	private void onEvent(String aEvent, String aParams) {
		if ((mWebviewInterface != null) && mMraidJsLoaded) {
			if (aParams != null) {
				mWebviewInterface.invokeJavascript("mraid.onEvent('" + aEvent + "'," + aParams + ")");
			} else {
				mWebviewInterface.invokeJavascript("mraid.onEvent('" + aEvent + "')");
			}
		}
	}

	private void onReady() {
		Logger.d("mraid - calling \"ready\" event");
		onEvent("ready", null);
	}

	private void onStateChange() {
		Logger.d("mraid - calling \"stateChange\" event");
		onEvent("stateChange", "'" + getState() + "'");
	}

	private void onViewableChange(boolean aViewable) {
		Logger.d("mraid - calling \"viewableChange\" event: " + aViewable);
		onEvent("viewableChange", String.valueOf(aViewable));
	}

	/**
	 * Fires stateChange only when the state actually changes, so repeated onClosed calls send a
	 * single event.
	 */
	private void setState(ViewState aState) {
		if (aState != mViewState) {
			mViewState = aState;
			onStateChange();
		}
	}

	/**
	 * Moves to hidden before asking the host to close. InterstitialAdActivity.finish then calls
	 * onClosed again, which setState ignores.
	 */
	@JavascriptInterface
	public void close() {
		Logger.d("mraid.close()");
		onClosed();
		mWidgetInterface.closeWidget();
	}

	@JavascriptInterface
	public void expand(String aUrl) {
	}
	

	public OrientationProperties getOrientationProperties() {
        return new OrientationProperties(mIsAllowOrientationChange,mForceOrientation);
    }
	
	/**
	 * BILLBOARD maps to "inline" and INTERSTITIAL to "interstitial".
	 */
	@JavascriptInterface
	public String getPlacementType() {
		String type = "";
		switch (mPlacementType) {
			case BILLBOARD:
				type = "inline";
				break;
			case INTERSTITIAL:
				type = "interstitial";
				break;
		}
		Logger.d("mraid.getPlacementType() => " + type);
		return type;
	}

	@JavascriptInterface
	public String getState() {
		String state = "";
		switch (mViewState) {
			case DEFAULT:
				state = "default";
				break;
			case EXPANDED:
				state = "expanded";
				break;
			case HIDDEN:
				state = "hidden";
				break;
			case LOADING:
				state = "loading";
				break;
			case RESIZED:
				state = "resized";
				break;
		}
		Logger.d("mraid.getState() => " + state);
		return state;
	}

	@JavascriptInterface
	public String getVersion() {
		Logger.d("mraid.getVersion() => 1.0");
		return "1.0";
	}

	@JavascriptInterface
	public boolean isViewable() {
		Logger.d("mraid.isViewable() => " + mIsViewable);
		return mIsViewable;
	}

	@JavascriptInterface
	public void mraidJsLoaded() {
		mMraidJsLoaded = true;
		Logger.d("mraid.js loaded");
	}

	public void onClosed() {
		setState(ViewState.HIDDEN);
	}

	/**
	 * Acts only in LOADING, so ready is announced once per invoker; setJsInterface with a new
	 * invoker allows it again.
	 */
	public void onLoaded() {
		if (mViewState == ViewState.LOADING) {
			setState(ViewState.DEFAULT);
			onReady();
		}
	}

	@JavascriptInterface
	public void open(String aUrl) {
		Logger.d("mraid.open(" + aUrl + ")");
		mWidgetInterface.openUrl(aUrl);
	}

	/**
	 * Sends viewableChange on every call, even when the value has not changed.
	 */
	public void setIsAdVisible(boolean aVisible) {
		mIsViewable = aVisible;
		onViewableChange(aVisible);
	}

	/**
	 * Passing the same invoker again keeps the current state and loaded flag.
	 */
	public void setJsInterface(JavascriptInvoker aInterface) {
		if (aInterface != mWebviewInterface) {
			mViewState = ViewState.LOADING;
			mMraidJsLoaded = false;
		}
		mWebviewInterface = aInterface;
	}

	@JavascriptInterface
	public void setOrientationProperties(String aProperties) {
		Logger.d("mraid.setOrientationProperties(" + aProperties + ")");
		try {
			JSONObject json = new JSONObject(aProperties);
			mIsAllowOrientationChange = json.optBoolean("allowOrientationChange", mIsAllowOrientationChange);
			mForceOrientation = json.optString("forceOrientation", mForceOrientation);
		} catch (Exception e) {
			Logger.e("mraid - cannot parse orientation properties: " + aProperties, e);
			return;
		}
		mWidgetInterface.setOrientationProperties(getOrientationProperties());
	}
	
	@JavascriptInterface
	public void useCustomClose(boolean aUseCustom) {
		Logger.d("mraid.useCustomClose(" + aUseCustom + ")");
		mWidgetInterface.useCustomClose(aUseCustom);
	}
	
	/**
	 * Snapshot of the orientation settings handed to the host, which compares forceOrientation
	 * against these constants.
	 */
	public class OrientationProperties {
		public static final String PORTRAIT = "portrait";
		public static final String LANDSCAPE = "landscape";
		public static final String NONE= "none";
		public boolean isAllowChange;
		public String forceOrientation = NONE;
		public OrientationProperties(boolean isAllowChange, String forceOrientation){
			this.isAllowChange = isAllowChange;
			this.forceOrientation = forceOrientation;
		}

	}

}
