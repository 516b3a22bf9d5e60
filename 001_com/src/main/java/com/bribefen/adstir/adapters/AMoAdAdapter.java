/*
 * Builds an AMoAd banner view through reflection, so the SDK class is only looked up by name at
 * run time, and hands it to the AdstirView. handle first checks that the AdstirView and its
 * activity are still reachable through their weak references. It then calls getInstance and either
 * reports this network through stockOver when no view comes back, or posts a ViewAdRunnable to the
 * AdstirView's handler. getInstance reads the publisher id from the SDK preferences, constructs
 * the view with the Context and configures it through methods looked up by name.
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

public class AMoAdAdapter extends AdapterBase {

	private String ClassName = "jp.co.cyberagent.AMoAdView";
	
	private String TAG="AMoADAdapter. ";

	public  AMoAdAdapter(AdstirView adstirView, Context context){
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
		// A null view means the SDK class could not be loaded or constructed. The cast below needs
		// the returned view to be a ViewGroup, or a ClassCastException is thrown here.
		View view = getInstance(context);
		if(view == null){
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_AMOAD));
			return;
		}
		adstirView.handler.post(
				new AdstirView.ViewAdRunnable(adstirView,
								   (ViewGroup)view)
				);
	}

	private View getInstance(Context context){
		Object    AMoAd	   = null;
		Class<?>  AMoADClass      = null;
		
		
		SharedPreferences pref = getSdkInitialPreference(context);
		// A missing entry yields an empty string, and that empty string is still passed to setSid.
		String publisherId   = pref.getString(Integer.toString(AdstirUtil.NETWORK_AMOAD), "");
		Log.i(TAG + "publisherId", publisherId);
		
		try{
			AMoADClass    = Class.forName(ClassName);
			
			if(AMoADClass != null){
				Class<?>[] argClasses   = new Class[]{Context.class};
				Constructor<?> construct = AMoADClass.getConstructor(argClasses);
				
				Object[] argObj = new Object[]{context};
				// Once AMoAd is assigned here it is returned even if setSid, setInterval or
				// requestFreshAd later throws, because the catch only logs.
				AMoAd = construct.newInstance(argObj);
				Class<?> view = AMoAd.getClass();
				
				Method setSid = view.getMethod("setSid",String.class);
				setSid.invoke(AMoAd, publisherId);
				Log.i(TAG + " setSid", publisherId );
				
				((View)AMoAd).setLayoutParams
				(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
								  ViewGroup.LayoutParams.WRAP_CONTENT));
				Log.i(TAG + " setLayoutParam", "LayoutParam Set");
				
				Method setInterval = view.getMethod("setInterval", int.class);
				setInterval.invoke(AMoAd, 30000);
				Log.i(TAG + " setInterVal", "Interval Set");
				
				// The ad request is made last, after the id, layout and interval are set on the
				// view.
				Method requestFreshAd = view.getMethod("requestFreshAd");
				requestFreshAd.invoke(AMoAd);
				Log.i(TAG + " requestFreshAd","Request Ad");

			}
		}catch(Exception e){
			Log.e(TAG, "Exception", e);
		}

		return (View)AMoAd;
	}
}
