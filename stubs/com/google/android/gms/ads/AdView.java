/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not served here: only the members
 * that this app calls. The banner is a plain View that its layout sizes and colours; it shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// This stub always reports onAdLoaded and never onAdFailedToLoad, unlike the real SDK,
		// whose loads can fail.
		request.load(() -> {
			if (listener != null)
				listener.onAdLoaded();
		});
	}

	public void destroy() {
		listener = null;
	}
}
