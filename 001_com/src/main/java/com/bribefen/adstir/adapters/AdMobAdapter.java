/*
 * Creates an AdMob banner view through reflection using an ad unit id from the SDK preferences,
 * loads an ad request into it, and posts it to the AdstirView. handle stores the id in a static
 * field and then calls getInstance. getInstance reads that field when it builds the view, so the
 * two steps must run in that order. The banner size is read from a static field on the SDK's size
 * class. A dynamic proxy built on ProxyListener is attached as the ad listener, so a failed load
 * is reported through stockOver. A null view is reported the same way from handle.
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
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdMobAdapter extends AdapterBase{

	private String
	    TAG                 = "AdMobAdapter.";

	private static final String
	    ClassName           = "com.google.ads.AdView",
	    AdSizeClassName     = "com.google.ads.AdSize",
	    AdRequestClassName  = "com.google.ads.AdRequest",
	    ListenerClassName   = "com.google.ads.AdListener";


	private Activity activity;

	/**
	 * Static, so one value is shared by every AdMobAdapter. Each handle call overwrites it with
	 * the current preference before the view is built.
	 */
	private static String adUnitID;

	public  AdMobAdapter(AdstirView adstirView, Context context){
		super(adstirView, context);
		this.activity     = adstirView.activityReference.get();
	}

	@Override
	public void handle(Context context){
		AdstirView adstirView = adstirViewReference.get();
		if(adstirView == null){
			return;
		}
		Activity activity = adstirView.activityReference.get();
		if(activity == null){
			return ;
		}

		SharedPreferences pref = getSdkInitialPreference(context);
		// Must run before getInstance, which reads adUnitID when it builds the constructor
		// arguments.
		setAdUnitID(pref.getString(Integer.toString(AdstirUtil.NETWORK_ADMOB), ""));

		// The activity is passed instead of the Context because the SDK constructor looked up
		// below takes an Activity.
		View view = getInstance(activity);
		if(view == null){
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADMOB));
			return;
		}
		adstirView.handler.post(
				new AdstirView.ViewAdRunnable(adstirView,
				                   (ViewGroup)view)
				);

	}

	private View getInstance(Activity activity){

		Object    AdMob           = null;
		Class<?>  AdMobClass      = null;
		Class<?>  AdSizeClass     = null;
		Class<?>  AdRequestClass  = null;

		try{
			// getClasses
			AdMobClass    = Class.forName(ClassName);
			AdSizeClass   = Class.forName(AdSizeClassName);
			AdRequestClass= Class.forName(AdRequestClassName);

			if(AdMobClass != null){
				// getAdSize
				Field     adsize = AdSizeClass.getField("BANNER");
				// BANNER is a static field, so it is read with a null receiver.
				Object    size   = adsize.get(null);

				// instance
				Class<?>[] argClasses = new Class[] {Activity.class, AdSizeClass, String.class};
				Constructor<?> construct = AdMobClass.getConstructor(argClasses);
				// The argument order must match the constructor signature in argClasses: activity,
				// size, then the unit id as a String.
				Object[] argObj = new Object[] {activity, size, ""+adUnitID};

				// Once constructed, the view is returned even if loadAd or setAdListener throws,
				// since the catch only logs.
				AdMob = construct.newInstance(argObj);

				// getLoad
				Class<?> view = AdMob.getClass();

				// The request is made with its no-argument constructor, so no targeting options
				// are set.
				Object adRequest = AdRequestClass.newInstance();
				Method  loadAd   = view.getMethod("loadAd", AdRequestClass);
				loadAd.invoke(AdMob, adRequest);

				Class<?> ClassListener  = Class.forName(ListenerClassName);
				Method setAdListener = view.getMethod("setAdListener", ClassListener);
				// The listener is attached after loadAd has been invoked.
				setAdListener.invoke(AdMob, Proxy.newProxyInstance(ClassListener.getClassLoader(), new Class[] {ClassListener}, new ProxyListener()));

			}

		}catch(Exception e){

			Log.e(TAG, "Exception", e);
		}

		return ((View)AdMob);
	}

	public class ProxyListener implements InvocationHandler{
		/**
		 * Dispatches by method name. Only onFailedToReceiveAd acts, and null is returned for every
		 * call, which suits the void listener methods.
		 */
		public Object invoke(Object proxy, Method method, Object args[])throws Throwable{
			Object result=null;

			System.out.println("method:"+method.getName());

			if(method.getName().compareTo("onReceiveAd")==0){
			}else if(method.getName().compareTo("onFailedToReceiveAd")==0){
				Log.w(TAG, "Admob ads is StockOver.");
				AdstirView adstirView = adstirViewReference.get();
				// The weak reference may be cleared, in which case the failure is only logged.
				if(adstirView != null){
					adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADMOB));
				}
			}
			else if(method.getName().compareTo("onPresentScreen")==0){
			}
			else if(method.getName().compareTo("onDismissScreen")==0){
			}
			else if(method.getName().compareTo("onLeaveApplication")==0){
			}
			return result;
		}
	}


	/**
	 * Static accessors for the shared ad unit id last written by handle.
	 */
	public static String getAdUnitID() {
		return adUnitID;
	}

	public static void setAdUnitID(String adUnitID) {
		AdMobAdapter.adUnitID = adUnitID;
	}
}
