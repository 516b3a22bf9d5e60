package com.google.ads.mediation.customevent;

import android.view.View;

/**
 * Stand-in for AdMob's CustomEventBannerListener (the AdMob SDK can't be had here): how a custom
 * event tells mediation that its banner arrived or that none came.
 */
public interface CustomEventBannerListener {
	/**
	 * AdMob's listener also has click and screen callbacks, which this one lacks.
	 */
	void onReceivedAd(View view);

	void onFailedToReceiveAd();
}
