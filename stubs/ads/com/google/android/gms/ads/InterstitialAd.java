// Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt (see README).
// There is no ad network: every load ends in no fill, so isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	private AdListener adListener;
	private boolean loading;

	public InterstitialAd(Context context) {
	}

	/**
	 * The ad unit id is ignored here, unlike the real class, which requires it to be set before
	 * loadAd.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i(AdView.TAG, "InterstitialAd loadAd");
		loading = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdView.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
