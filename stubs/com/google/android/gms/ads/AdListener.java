/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not served here: only the members
 * that this app calls. A listener hears how an ad load ended.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
