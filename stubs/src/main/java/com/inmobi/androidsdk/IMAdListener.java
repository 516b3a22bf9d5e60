package com.inmobi.androidsdk;

/**
 * Stand-in for InMobi's listener (the InMobi SDK can't be had here).
 */
public interface IMAdListener {
	void onAdRequestCompleted(IMAdView adView);

	void onAdRequestFailed(IMAdView adView, String errorCode);
}
