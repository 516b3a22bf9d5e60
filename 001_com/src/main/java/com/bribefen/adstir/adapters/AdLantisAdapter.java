/*
 * Builds an Adlantis banner view through reflection, sets its publisher id from the SDK
 * preferences and hands it to the AdstirView. handle checks that the AdstirView and its activity
 * are still reachable through their weak references. It then builds the view with getInstance. A
 * null view is reported through stockOver under this network's id; otherwise a ViewAdRunnable is
 * posted to the AdstirView handler.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.util.AdstirUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AdLantisAdapter extends AdapterBase {

	private String ClassName = "jp.Adlantis.Android.AdlantisView";

	private String TAG="AdlantisAdapter. ";

	public  AdLantisAdapter(AdstirView adstirView, Context context){
		super(adstirView, context);
	}
	@Override
	public void handle(Context context){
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
		// The cast in the posted runnable needs this view to be a ViewGroup.
		View view = getInstance(context);
		if(view == null){
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADLANTIS));
			return;
		}
		adstirView.handler.post(
				new AdstirView.ViewAdRunnable(adstirView,
								   (ViewGroup)view)
				);
	}

	private View getInstance(Context context){
		Object    AdlantisAd	   = null;
		Class<?>  AdlantisADClass      = null;


		SharedPreferences pref = getSdkInitialPreference(context);
		// A missing entry gives an empty string, which setPublisherID still receives.
		String publisherId   = pref.getString(Integer.toString(AdstirUtil.NETWORK_ADLANTIS), "");

		try{
			AdlantisADClass = Class.forName(ClassName);

			if(AdlantisADClass != null){
				Class<?>[] argClasses   = new Class[]{Context.class};
				Constructor<?> construct = AdlantisADClass.getConstructor(argClasses);

				Object[] argObj = new Object[]{context};
				// After this assignment the view is returned even if setPublisherID or
				// setLayoutParams throws, since the catch only logs.
				AdlantisAd = construct.newInstance(argObj);

				Class<?> view = AdlantisAd.getClass();

				Method setPublihserId = view.getMethod("setPublisherID", String.class);
				setPublihserId.invoke(AdlantisAd, publisherId);

				((View)AdlantisAd).setLayoutParams
				(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								  50));

			}
		}catch(Exception e){
			Log.e(TAG, "Exception", e);
		}

		return (View)AdlantisAd;
	}

}
