package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adsta.AdListener;
import com.bribefen.adsta.AdView;
import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.util.AdstirUtil;

/**
 * AdstaAdapter
 */
public class AdstaAdapter extends AdapterBase implements AdListener {

	/** debug */
	private final String TAG = "AdstaAdapter";
	
	/** Activity */
	private Activity activity;
	
	/**
	 * コンストラクタ	  
	 * 
	 * @param adstirView AdstirView
	 */
	public AdstaAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
		
		// Activity
		this.activity = adstirView.activityReference.get();
		
	}

	/**
	 * 広告を表示します。	  
	 * 
	 * @param context コンテキスト
	 */
	@Override
	public void handle(Context context) {
		AdstirView adstirView = this.adstirViewReference.get();
		if(adstirView == null){
			Log.e(TAG, "adstirView is blank.");
			return;
		}
		
		Activity activity = adstirView.activityReference.get();
		// When there is no activity, the ad is skipped without logging and no failure is reported
		// through stockOver.
		if(activity == null) {
			// Nullの場合はAdstaを表示しない
			return;
		}
		
		Log.e(TAG, "new Instance AdstaAdView");
		AdView adstaAdView = AdstaAdView(adstirView,context);
		if(adstaAdView == null) {
			return;
		}
		
		Log.e(TAG,activity.getClass().getName());
		// init runs before the listener is set and before the view is posted. The view is attached
		// to the layout through adstirView.handler.
		adstaAdView.init(activity);
		
		Log.e(TAG, "QuateVan init.");
		adstaAdView.setListener(this);
		adstirView.handler.post(new AdstirView.ViewAdRunnable(adstirView, adstaAdView));				
	}

	/**
	 * AdstaAdViewを取得します。	 
	 * 
	 * @return AdView AdstaのAdView
	 */
	protected AdView AdstaAdView(AdstirView adstirView, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AdstirUtil.getPreferenceSdkInitialKey(adstirView.getSpotNo()), Activity.MODE_PRIVATE);
		String sdkInfo = sharedPreferences.getString(Integer.toString(AdstirUtil.NETWORK_ADSTA), "");
		// The value stored for network 3 is mediaID and slotID joined by AdstirUtil.DELIMITER,
		// which split treats as a regular expression. A missing entry gives [""], and the network
		// is then reported stock over.
		String[] AdApiParamators = sdkInfo.split(AdstirUtil.DELIMITER);
		if(AdApiParamators.length < 2) {
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADSTA));
			return null;
		}
		
		String mediaID	=  AdApiParamators[0];
		String slotID	= AdApiParamators[1];
		
		AdView adstaAdView = new AdView(context);
		adstaAdView.setParam(mediaID, slotID, false);
			
		return adstaAdView;
	}
	
	@Override
	public void onReceived() {
		Log.i(TAG, "success to AdstaAd received.");
	}

	@Override
	public void onFailed() {
		Log.w(TAG, "failed to AdstaAd received.");
		AdstirView adstirView = adstirViewReference.get();
		// 3 is Adsta's network ID and matches the preference key and case 3 in getAdapter.
		if(adstirView != null) {
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADSTA));
		}
	}
}
