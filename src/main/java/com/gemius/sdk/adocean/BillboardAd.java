package com.gemius.sdk.adocean;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Every constructor only delegates to the internal billboard implementation.
 */
public class BillboardAd extends com.gemius.sdk.adocean.internal.billboard.BillboardAd {

	public BillboardAd(Context context) {
		super(context);
	}

	public BillboardAd(Context context, String placementId) {
		super(context, placementId);
	}

	public BillboardAd(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BillboardAd(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
