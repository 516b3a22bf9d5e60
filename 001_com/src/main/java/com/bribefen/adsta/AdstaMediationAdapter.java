/*
 * Bridges a mediation banner request to an AdView. The server parameter supplies the two values
 * passed to setParam, and the requested AdSize becomes pixel layout params. The view's first
 * outcome is forwarded to the mediation listener. The request fails at once when the parameter
 * does not split into exactly two comma-separated parts.
 */
package com.bribefen.adsta;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AdstaMediationAdapter implements CustomEventBanner {
    static final String TAG = "AdstaMediationAdapter";

    @Override
    public void requestBannerAd(
            final CustomEventBannerListener listener,
            Activity activity,
            final String label,
            final String serverParameter,
            AdSize adSize,
            MediationAdRequest request) {
        Log.i(TAG, label + " start.");

        // create and init adview.
        final String[] params = serverParameter.split(",");
        // Example: "a,b" gives two parts and goes on; "a" and "a,b,c" fail, and so does "a,",
        // because split drops trailing empty strings.
        if (params.length != 2) {
            // invalid parameter.
            Log.e(TAG, "invalid AdMob Mediation Parameter.");
            listener.onFailedToReceiveAd();
            return;
        }

        // setup layout param.
        int w = (adSize.isFullWidth()) ? ViewGroup.LayoutParams.MATCH_PARENT :
                (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, adSize.getWidth(), activity.getResources().getDisplayMetrics());
        // Fixed sizes are converted from dp to pixels by display density, so a 50dp height at
        // density 2.0 gives 100 pixels; auto-height uses WRAP_CONTENT and full-width uses
        // MATCH_PARENT instead.
        int h = (adSize.isAutoHeight()) ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(), activity.getResources().getDisplayMetrics());

        // create ad.
        final AdView adView = new AdView(activity);
        adView.setParam(params[0], params[1], false);
        adView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        adView.setListener(new AdListener() {
            // Set by whichever callback runs first, so only one outcome reaches the mediation
            // listener and later callbacks return early.
            private boolean ret = false;

            @Override
            public void onReceived() {
                if (ret)
                    return;
                listener.onReceivedAd(adView);
                Log.i(TAG, label + " received.");
                ret = true;
            }

            @Override
            public void onFailed() {
                if (ret)
                    return;
                // The view is detached before the failure is reported, which undoes the attach
                // done at the end of requestBannerAd.
                adView.onDetachedFromWindow();
                listener.onFailedToReceiveAd();
                Log.i(TAG, label + " failed.");
                ret = true;
            }
        });
        // Runs after setListener, so the listener is in place when the view is attached.
        adView.onAttachedToWindow();
    }
}
