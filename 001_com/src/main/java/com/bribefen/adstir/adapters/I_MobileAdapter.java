/*
 * Shows an i-mobile banner by building the SDK's view entirely through reflection, referring to
 * its class only by name. handle checks that the view and its activity are still alive. It then
 * asks setUpAdViewRequest for a view built from the media and spot IDs stored in the spot's
 * preferences, and posts that view to the view's handler for display.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.util.AdstirUtil;

import java.lang.reflect.Method;

/**
 *	I_MobileAdapter
 */
public class I_MobileAdapter extends AdapterBase {
	
	
	/** debug */
	private String TAG = "I_MobileAdapter";
	
	private static final String ClassName = "jp.co.imobile.android.AdView";
	/**
	 * コンストラクタ
	 * 
	 * @param adstirView AdstirView	  
	 */
	public I_MobileAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
	}

	/**
	 * 広告を表示します。	  
	 * 
	 * @param context コンテキスト
	 */
	@Override
	public void handle(Context context) {
		
		AdstirView adstirView = this.adstirViewReference.get();
		if (adstirView == null) {
			Log.e(TAG, "adstirView is blank.");
			return;
		}
		
		// The activity is only checked, not used; a closed activity stops the request without any
		// stock-over report.
		Activity activity = adstirView.activityReference.get();
		if (activity == null) {
			Log.e(TAG, "activity is blank.");
			return;
		}
		
		// 広告Viewの表示
		ViewGroup adView = (ViewGroup) setUpAdViewRequest(context);
		
		// setUpAdViewRequest may return null, and the network is then reported stock over, or a
		// view that was created but never started. The cast requires the SDK view to be a ViewGroup.
		if (adView == null) {
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_I_MOBILE));
			return;
		}
		adstirView.handler.post(new AdstirView.ViewAdRunnable(adstirView, adView));
	}

	/**
	 * AdViewを取得します。	
	 */
	private Object setUpAdViewRequest(Context context){
		
		
		Log.d(TAG, "create setUpAdViewRequest.");
		Object adView = null;
		// preference
		SharedPreferences sharedPreferences = getSdkInitialPreference(context);
		Log.d(TAG, "call Preference Object.");
		// Preferenceのmap格納
		String sdkInfo = sharedPreferences.getString(Integer.toString(AdstirUtil.NETWORK_I_MOBILE), "");
		// The entry reads "mediaId, DELIMITER, spotId"; a missing entry reads as "" and splits to
		// one empty element.
		String[] AdApiParamators = sdkInfo.split(AdstirUtil.DELIMITER);
		
		// Params
		if(AdApiParamators == null){
			Log.e(TAG, "setUpAdViewRequest is NULL.");
		}
		
		//I-mobileのData格納
		int mediaId_int = 0;
		int spotId_int = 0;
		try {
			// Spot is parsed before media, so a failure at the spot step leaves both at 0. For
			// example, an entry holding only "123" gives a one-element array, index 1 throws, and
			// media stays 0 although "123" was valid.
			spotId_int = Integer.valueOf(AdApiParamators[1]);
			mediaId_int = Integer.valueOf(AdApiParamators[0]);
		} catch (Exception e) {
			// 取得できない場合は0のまま
		}
		
		Log.i(TAG + "mediaId", "" + mediaId_int);
		Log.i(TAG + "spotId", "" + spotId_int);
		
		Class<?> clazz = null;
		try {
			clazz = Class.forName(ClassName);  
			if(clazz != null){
				//create(Context context, int mediaId, int spotId);を使う場合
				Method method = clazz.getMethod("create", Context.class, int.class, int.class);
				Object[] objArgs = new Object[3];
				objArgs[0] = context;
				objArgs[1] = mediaId_int;
				objArgs[2] = spotId_int;
				// create is static, so the receiver is null; the ints are boxed to Integer, and
				// reflection unboxes them for the int parameters.
				adView = method.invoke(null, objArgs);// static method call					
				
				Class<?> AdViewclazz = adView.getClass();
				
                Log.i(TAG + " adView.create", "check");
				
				//layoutParameterのセット
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                		LinearLayout.LayoutParams.FILL_PARENT,
                		LinearLayout.LayoutParams.WRAP_CONTENT);

				((View)adView).setLayoutParams(layoutParams); 
				
				Method startMethod_ = AdViewclazz.getMethod("start");
				startMethod_.invoke(adView);
                Log.i(TAG + " adView.start", "check");
			}
		}
		catch(Exception e) {
			// Any reflection or SDK failure is logged and swallowed; the caller gets null if
			// create never returned, and otherwise the view as far as setup got.
			Log.e(TAG,"Exception",e);
		}
		return adView;
		
	}
}
