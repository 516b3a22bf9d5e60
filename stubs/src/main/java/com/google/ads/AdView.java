package com.google.ads;

import android.app.Activity;

import standin.StandInAdView;

/**
 * Stand-in for AdMob's banner view (the AdMob SDK can't be had here): shows its ad unit id and
 * answers loadAd with onReceiveAd, or onFailedToReceiveAd when the id is empty.
 */
public class AdView extends StandInAdView {
	private final String adUnitId;
	private AdListener listener;

	/**
	 * adSize is ignored here; AdMob's AdView sizes its banner from it.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity, null, "AdMob");
		this.adUnitId = adUnitId;
		showId(adUnitId);
	}

	public void loadAd(AdRequest request) {
		answer(adUnitId, () -> {
			if (listener != null) {
				listener.onReceiveAd();
			}
		}, () -> {
			if (listener != null) {
				listener.onFailedToReceiveAd();
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
}
