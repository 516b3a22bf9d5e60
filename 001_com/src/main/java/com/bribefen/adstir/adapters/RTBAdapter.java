/*
 * Places an RTB view for the AdstirView's app id and spot number and acts as that view's listener.
 * The AdstirView and its activity are captured once in the constructor, so handle checks those
 * saved references rather than fetching them again. Only the first result counts: a failure
 * reports network 27 stock over, while a success is only logged.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.rtb.RTBListener;
import com.bribefen.adstir.rtb.RTBView;

public class RTBAdapter extends AdapterBase implements RTBListener{

	private static final String TAG = "RTBAdapter";
    private AdstirView adstirView;
    private Activity activity;
    private RTBView rv;

	public RTBAdapter(AdstirView adstirView,Context context) {
		super(adstirView,context);
        this.adstirView = adstirView;
        activity = adstirView.activityReference.get();
	}

	@Override
	public void handle(Context context) {
        if (adstirView == null) {
            Log.e(TAG, "adstirView is blank.");
            return;
        }
        if(activity == null) {
            Log.e(TAG, "activity is blank.");
            return;
        }

        // rtbview作成
        rv = new RTBView(
                context,
                adstirView.getAdstirAppId(),
                adstirView.getSpotNo() != null ? Integer.toString(adstirView.getSpotNo().intValue()) : "");
        // The spot number above is passed as its int value in text, so 3 becomes "3", or as an
        // empty string when it is null.
        rv.setAdListener(this);

        adstirView.handler.post(new AdstirView.ViewAdRunnable(adstirView, rv));
	}

    /**
     * Shared by onReceived and onFailed, so whichever runs first decides the result and both
     * return early afterwards.
     */
    boolean isCall = false;

    public void onReceived() {
        if (isCall) {
            return;
        }
        Log.i(TAG, "onReceived by RTBAdapter.");
        isCall = true;
    }

    public void onFailed() {
        if (isCall)
            return;
        Log.w(TAG, "Failed on recieved RTB Request.");
        adstirView.stockOver(Integer.toString(27));
        isCall = true;
    }
}
