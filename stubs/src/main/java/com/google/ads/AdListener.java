package com.google.ads;

/**
 * Stand-in for AdMob's AdListener (the AdMob SDK can't be had here): what the stand-in AdView
 * answers a load with.
 */
public interface AdListener {
	/**
	 * These take no arguments here; AdMob's AdListener passes the Ad, and an error code on
	 * failure.
	 */
	void onReceiveAd();

	void onFailedToReceiveAd();
}
