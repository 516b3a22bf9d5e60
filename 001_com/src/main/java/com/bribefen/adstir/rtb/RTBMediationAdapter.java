/*
 * Handles AdMob custom-event banner requests by building an RTBView from the two comma-separated
 * server parameters and checking the requested size. It then passes only the view's first outcome
 * on to the mediation listener. Bad parameters or sizes fail at once, before any view is created.
 */
package com.bribefen.adstir.rtb;

import android.app.Activity;
import android.util.Log;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class RTBMediationAdapter implements CustomEventBanner {
	private static final String TAG = "RTBMediationAdapter";
	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
			final Activity activity, final String label,final String serverParameter,
			final AdSize adSize, 
			MediationAdRequest request) {
		// Exactly two values are required: "a,b" becomes media ID a and spot number b, while "a"
		// or "a,b,c" fail at once.
		String[] params = serverParameter.split(",");
		if (params.length != 2) {
			Log.e(TAG, "invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}
		// Width must be 320 or full width, and height must be 50 or auto, so 320x50 and smart
		// banners pass while 300x250 fails.
		if (! (adSize.isFullWidth() || adSize.getWidth() == 320) || ! (adSize.isAutoHeight() || adSize.getHeight() == 50) ) {
			Log.e(TAG, "Supported AdSize.BANNER OR AdSize.SMART_BANNER");
			listener.onFailedToReceiveAd();
			return;
		}
		
		Log.i(TAG, label + " start.");
		final RTBView rv = new RTBView(activity, params[0], params[1]);
		rv.setAdListener(new RTBListener() {
			// Latch set by whichever callback comes first, so any later fill or failure from the
			// page or the timeout is ignored.
			private boolean ret = false;
			@Override
			public void onReceived() {
				if (ret) return;
				Log.i(TAG, label + " received.");
				listener.onReceivedAd(rv);
				ret = true;
			}
			@Override
			public void onFailed() {
				if (ret) return;
				Log.i(TAG, label + " failed.");
				rv.stopView();
				listener.onFailedToReceiveAd();
				ret = true;
			}
		});
		rv.startView();
	}
}
