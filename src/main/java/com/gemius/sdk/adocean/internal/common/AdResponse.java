/*
 * Holds one served ad as a serializable bean: its inline content or content URL, size, type, id,
 * refresh interval and the tracking URLs to hit on load, visibility, open and close. Open hits can
 * differ by URL scheme and fall back to a default. Equality compares only type and content, so an
 * instance passed through an intent can be matched to the ad already on screen.
 */
package com.gemius.sdk.adocean.internal.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AdResponse implements Serializable{
	
	private static final long serialVersionUID = 6844147296087361644L;
	
	private String mHitUrlDefaultOnOpen;
	private Map mHitUrlSchemeSpecificOnOpen;
	private String mHitUrlOnVisible;
	private String mHitUrlOnClose;
	private long mId;
	private String mHitUrlOnLoaded;
	private int mRefreshInterval;
	private Ad.Type mType;
	private String mData;
	private String mDataUrl;
	private int mHeight;
	private int mWidth;
	

	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		try {
			if (o == null){
				
			} else {
				// If the argument is not an AdResponse, this cast throws. If mType is null, the
				// next line throws. The catch below turns both into false.
				AdResponse other = (AdResponse)o;
				// Only type and inline content count; id, size and tracking URLs are ignored.
				// TextUtils.equals treats two null contents as equal.
				if (mType.equals(other.mType) && TextUtils.equals(mData, other.mData) ) {
					ret = true;
				}
			}
		} catch (Exception e) {
		}
		return ret;
    }

	public String getData() {
		return mData;
	}

	public String getDataUrl() {
		return mDataUrl;
	}

	public int getHeight() {
		return mHeight;
	}

	public String getHitUrlOnClose() {
		return mHitUrlOnClose;
	}

	public String getHitUrlOnLoaded() {
		return mHitUrlOnLoaded;
	}

	public String getHitUrlOnOpen(String url) {
		String scheme = null;
		try{
			URI uri = URI.create(url);
			scheme = uri.getScheme();
		} catch (Exception e){
			
		}
		if (scheme == null){
			scheme = "http";
		}
		String res = null;
		if(mHitUrlSchemeSpecificOnOpen != null){
			res = (String) mHitUrlSchemeSpecificOnOpen.get(scheme);
		}
		
		if (res == null){
			res = mHitUrlDefaultOnOpen;
		}
		return res;
	}

	public String getHitUrlOnVisible() {
		return mHitUrlOnVisible;
	}

	public long getId() {
		return mId;
	}

	public int getRefreshInterval() {
		return mRefreshInterval;
	}

	public Ad.Type getType() {
		return mType;
	}

	public int getWidth() {
		return mWidth;
	}

	/**
	 * True only when neither inline content nor a content URL is set.
	 */
	public Boolean isEmpty() {
		return mData == null && mDataUrl == null;
	}

	public void setData(String aData) {
		this.mData = aData;
	}

	public void setDataUrl(String aDataUrl) {
		this.mDataUrl = aDataUrl;
	}

	public void setHeight(int aHeight) {
		this.mHeight = aHeight;
	}

	public void setHitUrlOnClose(String aHitUrlOnClose) {
		this.mHitUrlOnClose = aHitUrlOnClose;
	}

	public void setHitUrlOnLoaded(String aHitUrlOnLoaded) {
		this.mHitUrlOnLoaded = aHitUrlOnLoaded;
	}

	public void setHitUrlOnOpen(String aHitUrlOnOpen) {
		this.mHitUrlDefaultOnOpen = aHitUrlOnOpen;
	}
	
	/**
	 * The map is created on first use, and a repeated scheme replaces its earlier URL.
	 */
	public void setHitUrlOnOpen(String scheme, String aHitUrlOnOpen){
		if(mHitUrlSchemeSpecificOnOpen == null){
			mHitUrlSchemeSpecificOnOpen = new HashMap<String, String>();
		}
		mHitUrlSchemeSpecificOnOpen.put(scheme, aHitUrlOnOpen);
	}
	
	public void setHitUrlOnVisible(String aHitUrlOnVisible) {
		this.mHitUrlOnVisible = aHitUrlOnVisible;
	}

	public void setId(long aId) {
		this.mId = aId;
	}

	public void setRefresh(int refreshInterval) {
		this.mRefreshInterval = refreshInterval;
	}

	public void setType(Ad.Type aType) {
		this.mType = aType;
	}

	public void setWidth(int aWidth) {
		this.mWidth = aWidth;
	}
	
}
