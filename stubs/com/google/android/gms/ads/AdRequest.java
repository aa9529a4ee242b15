/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not served here: only the members
 * that this app calls. A request carries nothing; its Builder makes one.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

	/** Does no network work: the load comes back later on the main looper, as a real one does. */
	void load(Runnable loaded) {
		new Handler(Looper.getMainLooper()).post(loaded);
	}
}
