/*
 * Names the three kinds an ad can have.
 */
package com.gemius.sdk.adocean.internal.common;

public class Ad {

	public enum Type {
		BILLBOARD, INTERSTITIAL, EMPTY
	}
}
