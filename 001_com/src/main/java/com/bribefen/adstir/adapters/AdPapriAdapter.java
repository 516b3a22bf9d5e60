/*
 * Loads an ad from a third-party ad view that is found only by reflection; the host app must
 * provide a layout resource named adpapri whose root is that view class. handle inflates that
 * layout, attaches a dynamic proxy as its listener, starts loading and showing, and posts the view
 * to the AdstirView. If any reflective step throws, network 18 is reported stock over instead. The
 * proxy's first load, no-ad or exception callback decides the outcome and then calls stopAd, which
 * works on the view kept in the ad field.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bribefen.adstir.AdstirView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdPapriAdapter extends AdapterBase {
	private static final String TAG = "AdPapriAdapter.";
	public static final String ClassName = "jp.co.dac.smarti.android.AdView";
	private static final String AdViewListenerclassname = "jp.co.dac.smarti.android.AdViewListener";

	/**
	 * Holds the view made by the latest makeAdView, or null after a failure or after stopAd;
	 * stopAd reads it.
	 */
	private Object ad = null;

	public AdPapriAdapter(AdstirView adstirView ,Context context) {
		super(adstirView,context);
	}

	@Override
	public void handle(Context context) {
		AdstirView adstirView = adstirViewReference.get();
		if (adstirView == null) {
			return;
		}
		Activity activity = adstirView.activityReference.get();
		if (activity == null) {
			return;
		}
		SharedPreferences pref = getSdkInitialPreference(context);
		String prefstring = pref.getString(Integer.toString(18), "");
		View view = makeAdView(activity, prefstring);
		// If any reflective step failed, view is null, and the network is reported stock over.
		if (view == null) {
			adstirView.stockOver(Integer.toString(18));
			return;
		}
		adstirView.handler.post(new AdstirView.ViewAdRunnable(adstirView,(ViewGroup) view));
	}

	private View makeAdView(Activity activity, String prefstring) {
		View ret = null;
		Class<?> AdViewclass;
		try {
			AdViewclass = Class.forName(ClassName);
			Class<?> AdViewListenerclass = Class.forName(AdViewListenerclassname);
			Class<?> Rlayoutclass = Class.forName(activity.getPackageName() + ".R$layout");

			if (Rlayoutclass == null) {
				// Not use AdPappri.
				Log.d(TAG , "Nothing res/layout/adpapri.xml");
				return null;
			}

			if (AdViewclass != null && AdViewListenerclass != null && Rlayoutclass != null) {
				// The id is read from the app's generated R.layout class; getField throws when no
				// adpapri layout exists, so control lands in the catch and the method returns
				// null.
				int adpaprilayoutid = Rlayoutclass.getField("adpapri").getInt(null);

				View adview = View.inflate(activity,adpaprilayoutid,null);

				// The proxy implements the listener interface, so every listener method the SDK
				// calls is routed to ProxyListener.invoke, which dispatches on the method name.
				Object listener = Proxy.newProxyInstance(AdViewListenerclass.getClassLoader(),
				new Class[] { AdViewListenerclass },
				new ProxyListener());

				// These invokes throw if the inflated root is not an instance of the ad view
				// class, and that also ends in the catch.
				AdViewclass.getMethod("setAdViewListener", AdViewListenerclass).invoke(adview,listener);
				AdViewclass.getMethod("loadAd").invoke(adview);
				AdViewclass.getMethod("showAd").invoke(adview);
				ret = adview;
			}
		} catch (Exception e) {
			Log.e(TAG , "Exception", e);
		}
		ad = ret;
		return ret;
	}

	public class ProxyListener implements InvocationHandler {
		/**
		 * Set by the first handled outcome; after that every callback returns null without effect.
		 */
		boolean isCall = false;

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (isCall) {
				return null;
			}
			Object result = null;

			Log.d(TAG , "Callback method : " + m.getName());

			AdstirView adstirView = adstirViewReference.get();
			if (adstirView == null) {
				Log.w(TAG, "adstirView is null.");
				return null;
			}

			if (m.getName().equals("onInteractiveAdExpand")) {
				// Don't use this method in Adstir.
			} else if(m.getName().equals("onAdLoaded")) {
				// A loaded ad clears the RTB stock-over state before stopAd runs.
				adstirView.resetRtbStockOver();
				isCall = true;
				stopAd();
			} else if (m.getName().equals("onAdNothing") || m.getName().equals("onException")) {
				if (m.getName().equals("onException")) {
					// The exception is logged only when it is the single argument; the stock-over
					// report follows in either case.
					if (args.length == 1 && args[0] != null && (args[0] instanceof Exception)) {
						Exception e = (Exception)args[0];
						Log.w(TAG,"onException ",e);
					}
				}
				Log.w(TAG, "NETWORK_ADPAPRI is StockOver.");
				adstirView.stockOver(Integer.toString(18));
				isCall = true;
				stopAd();
			}
			return result;
		}
	}

	private void stopAd() {
		Class<?> AdViewclass;
		try {
			AdViewclass = Class.forName(ClassName);
			// The check passes only when ad is exactly the looked-up class, not a subclass.
			if (ad != null && ad.getClass() == AdViewclass) {
				// Stop the running ad.
				AdViewclass.getMethod("cancel").invoke(ad);
				AdViewclass.getMethod("showAd").invoke(ad);
			}
			// Cleared so that a later stopAd does nothing; if the class lookup throws, ad keeps
			// its value.
			ad = null;
		} catch (Exception e) {
			// Failures while stopping are ignored.
		}
	}
}
