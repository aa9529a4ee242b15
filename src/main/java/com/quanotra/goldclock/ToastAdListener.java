/*
 * Turns ad load callbacks into short toasts on the given context, and the failure toast carries
 * the SDK's numeric error code.
 */
package com.quanotra.goldclock;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

/**
 * Tells the user by a short toast how an ad load ended.
 */
public class ToastAdListener extends AdListener {
	private Context mContext;

	public ToastAdListener(Context context) {
		// The context is kept for the listener's lifetime, since every toast needs one.
		mContext = context;
	}

	@Override
	public void onAdLoaded() {
		Toast.makeText(mContext, "Ad loaded", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		Toast.makeText(mContext, "Ad failed to load, error " + errorCode, Toast.LENGTH_SHORT).show();
	}
}
