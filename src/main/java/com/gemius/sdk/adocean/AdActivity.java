package com.gemius.sdk.adocean;

import com.gemius.sdk.adocean.internal.interstitial.InterstitialAdActivity;

/**
 * Public name of the full screen ad activity declared in AndroidManifest.xml.
 */
public class AdActivity extends InterstitialAdActivity {
}
