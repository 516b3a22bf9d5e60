/*
 * Shows this library's own AdServerView in the AdstirView, built directly without reflection, and
 * receives its result callbacks as an AdServerListener. handle checks that the AdstirView and its
 * activity are still reachable through their weak references. It then builds the view with the
 * AdstirView's app id and spot number, registers itself as listener and posts a ViewAdRunnable.
 * onFailed reports stockOver under the NETWORK_ADSTIR id.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bribefen.adserver.AdServerListener;
import com.bribefen.adserver.AdServerView;
import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.util.AdstirUtil;

public class AdServerAdapter extends AdapterBase implements AdServerListener{

	private String
	    TAG              = "AdServerAdapter ";

	private Activity activity;

	public  AdServerAdapter(AdstirView adstirView, Context context){
		super(adstirView, context);
		this.activity     = adstirView.activityReference.get();
	}

	@Override
	public void handle(Context context){
		Log.e(TAG, "AdServer");
		AdstirView adstirView = adstirViewReference.get();
		if(adstirView == null){
			Log.e(TAG, "adstirView is blank.");
			return;
		}
		Activity activity = adstirView.activityReference.get();
		if(activity == null){
			Log.e(TAG, "activity is blank.");
			return;
		}
		AdServerView adServerView = AdServerAdView(adstirView, context);
		// The listener is set before the view is posted, so a failure callback reaches onFailed.
		adServerView.setListener(this);
		adstirView.handler.post(
				new AdstirView.ViewAdRunnable(adstirView,
								   adServerView)
				);
	}

	private AdServerView AdServerAdView(AdstirView adstirView, Context context){
		String appId     = adstirView.getAdstirAppId();
		AdServerView adServerView = new AdServerView(context);
		adServerView.setParam(appId,adstirView.getSpotNo(),
				              false);
		return adServerView;
	}

	@Override
	public void onReceived(){

	}

	@Override
	public void onFailed(){
		Log.w(TAG, "failed on recieved AdServer ads.");
		AdstirView adstirView = adstirViewReference.get();
		// The weak reference may be cleared by now, in which case the failure is only logged.
		if(adstirView != null){
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADSTIR));
		}
	}

}
