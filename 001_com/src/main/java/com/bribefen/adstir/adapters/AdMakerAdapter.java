/*
 * Creates an AdMaker view through reflection from three settings stored in one preference entry,
 * starts it, and posts it to the AdstirView. The entry is split into site id, zone id and ad URL.
 * These are written into public fields and a setter. A dynamic proxy built on ProxyListener is
 * registered as the SDK's listener interface, so a failed-load callback can report the network
 * through stockOver. handle reports stockOver itself when setUpAdMakerRequest returns null, and
 * otherwise posts a ViewAdRunnable to the AdstirView handler.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.util.AdstirUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdMakerAdapter extends AdapterBase{

	private String
	    TAG          = "AdMakerAdapter";

	private static final String
	    ClassName         = "jp.co.nobot.libAdMaker.libAdMaker";
	private static final String
	    ListenerClassName = "jp.co.nobot.libAdMaker.AdMakerListener";

	private Method  start;

	private Activity activity;

	public  AdMakerAdapter(AdstirView adstirView, Context context){
		super(adstirView, context);
		this.activity     = adstirView.activityReference.get();
	}

	@Override
	public void handle(Context context){
		AdstirView adstirView = adstirViewReference.get();
		if (adstirView == null) {
			Log.e(TAG, "adstirView is blank.");
			return;
		}

		Activity activity = adstirView.activityReference.get();
		if(activity == null){
			Log.e(TAG, "activity is blank.");
			return;
		}
		// Null here means the preference entry was too short, or the SDK class could not be loaded
		// or constructed.
		Object adMaker = setUpAdMakerRequest(context);
		if(adMaker == null){
			adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADMAKER));
			return;
		}
		adstirView.handler.post(
				new AdstirView.ViewAdRunnable(adstirView,
								   (ViewGroup)adMaker)
						);
	}

	private Object setUpAdMakerRequest(Context context){
		Log.d(TAG, "create AdMakerRequest.");
		SharedPreferences pref = getSdkInitialPreference(context);
		Log.d(TAG, "call Preference Object.");
		// The entry under key "4" must hold at least three fields joined by AdstirUtil.DELIMITER:
		// site id, zone id and ad URL, in that order. With fewer, no view is made.
		String []adMakerInfo = pref.getString(Integer.toString(AdstirUtil.NETWORK_ADMAKER), "").split(AdstirUtil.DELIMITER);
		// split takes DELIMITER as a regular expression and drops trailing empty strings. An
		// absent entry gives "", which splits to one element and is rejected. A site id and zone
		// id followed only by a trailing delimiter give two elements and are rejected too.
		if(adMakerInfo.length < 3){
			Log.e(TAG, "adMakerInfo is NULL.");
			return null;
		}
		// Fields after the third are ignored.
		String siteId = adMakerInfo[0],
			   zoneId = adMakerInfo[1],
			   adUrl  = adMakerInfo[2];
		Log.d(TAG + "siteId", siteId);
		Log.d(TAG + "zoneId", zoneId);
		Log.d(TAG + "adUrl", adUrl);
		Object     AdMaker       = null;
		Class<?>   AdMakerClass  = null;
		try {
			AdMakerClass    = Class.forName(ClassName);

			if(AdMakerClass != null){
				Class<?>[] argClasses   = new Class[]{Context.class};
				Constructor<?> construct = AdMakerClass.getConstructor(argClasses);
				Object[] argObj         = new Object[]{context};
				AdMaker                 = construct.newInstance(argObj);
				Class<?> view           = AdMaker.getClass();
				// getField only finds public fields, so siteId and zoneId must be public on the
				// SDK class.
				Field siteIdField       = view.getField("siteId");
				Field zoneIdField       = view.getField("zoneId");
				siteIdField.set(AdMaker, siteId);
				zoneIdField.set(AdMaker, zoneId);
				Method setUrl           = view.getMethod("setUrl", String.class);
				setUrl.invoke(AdMaker, adUrl);
				// The listener type is also loaded by name, and the proxy implements it by routing
				// every call to ProxyListener.invoke.
				Class<?> ClassListener  = Class.forName(ListenerClassName);
				Method setAdMakerListener = view.getMethod("setAdMakerListener", ClassListener);
				setAdMakerListener.invoke(AdMaker, Proxy.newProxyInstance(ClassListener.getClassLoader(), new Class[] {ClassListener}, new ProxyListener()));
				// start is invoked only after the listener is attached, so callbacks raised during
				// loading reach ProxyListener.
				start  = view.getMethod("start");
				start.invoke(AdMaker);
			}
		}catch(Exception e){
			Log.e(TAG, "Exception", e);
		}
		return AdMaker;
	}
	public class ProxyListener implements InvocationHandler{
		/**
		 * Matches the called method by name. Only onFailedToReceiveAdMaker has an effect, and null
		 * is returned for every call, which suits void listener methods.
		 */
		public Object invoke(Object proxy, Method method, Object args[])throws Throwable{
			Object result=null;
			if(method.getName().compareTo("onReceiveAdMaker")==0){
			}else if(method.getName().compareTo("onFailedToReceiveAdMaker")==0){
				Log.w(TAG, "onFailedAdMaker");
				AdstirView adstirView = adstirViewReference.get();
				// The weak reference may already be cleared, in which case the failure is only
				// logged.
				if(adstirView != null){
					adstirView.stockOver(Integer.toString(AdstirUtil.NETWORK_ADMAKER));
				}
			}else{
				
			}
			return result;

		}
	}
}
