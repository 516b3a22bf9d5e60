/*
 * Builds a 320x50 InMobi banner view through reflection, using the app id stored under preference
 * key 15, and posts it to the AdstirView. A dynamic proxy listener turns the first completed or
 * failed request into one of two results: a reset of the RTB stock-over state or a stock-over
 * report for network 15. If the SDK classes are absent or any reflective call throws, no view is
 * made and network 15 is reported stock over at once.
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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class InMobiAdapter extends AdapterBase{

	private static final String TAG = "InMobiAdapter.";
	public static final String ClassName = "com.inmobi.androidsdk.IMAdView";
	private static final String IMAdRequestclassname = "com.inmobi.androidsdk.IMAdRequest";
	private static final String IMAdListenerclassname = "com.inmobi.androidsdk.IMAdListener";

	public InMobiAdapter(AdstirView adstirView,Context context) {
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
		String prefstring = pref.getString(Integer.toString(15), "");
		View view = makeIMAdView(activity, prefstring);
		// 320x50
		float scale = activity.getResources().getDisplayMetrics().density;
		// Scaling with rounding: at density 1.5, 320*1.5+0.5 = 480.5 truncates to 480 px, and
		// 50*1.5+0.5 = 75.5 truncates to 75 px.
		int		width = (int)(320 * scale + 0.5f);			// dp to px
		int		height = (int)(50 * scale + 0.5f);			// dp to px
		// makeIMAdView gives null when a reflective step failed: the network is then stock over.
		if (view == null) {
			adstirView.stockOver(Integer.toString(15));
			return;
		}
		// The view gets a fixed pixel size in LinearLayout params before it is posted through the
		// AdstirView's handler.
		view.setLayoutParams(new LinearLayout.LayoutParams(width,height));
		adstirView.handler.post(new AdstirView.ViewAdRunnable(adstirView,(ViewGroup) view));
	}

	private View makeIMAdView(Activity activity, String prefstring) {
		View ret = null;
		Class<?> IMAdViewclass;
		try {
			IMAdViewclass = Class.forName(ClassName);

			Class<?> IMAdRequestclass = Class.forName(IMAdRequestclassname);
			Class<?> IMAdListenerclass = Class.forName(IMAdListenerclassname);

			if (IMAdViewclass != null && IMAdRequestclass != null && IMAdListenerclass != null) {
				// The ad-unit constant is read as a static field and passed to the constructor's
				// int parameter, where reflection unboxes it.
				Object unit32050 = IMAdViewclass.getField("INMOBI_AD_UNIT_320X50").get(null);

				Object mIMAdView = IMAdViewclass.getConstructor(Activity.class,Integer.TYPE,String.class).newInstance(activity,unit32050,prefstring);
				// Test Mode
				if (prefstring.equals("YOUR_INMOBI_TEST_APP_ID")) {
					Object mAdRequest = IMAdRequestclass.getConstructor().newInstance();
					// Unit test mode
					IMAdRequestclass.getMethod("setTestMode", boolean.class).invoke(mAdRequest,true);
					IMAdViewclass.getMethod("setIMAdRequest",IMAdRequestclass).invoke(mIMAdView,mAdRequest);
				}

				Object listener = Proxy.newProxyInstance(IMAdListenerclass.getClassLoader(),
						new Class[] {IMAdListenerclass},
						new ProxyListener());
				IMAdViewclass.getMethod("setIMAdListener", IMAdListenerclass).invoke(mIMAdView,listener);
				// The cast requires IMAdView to be a View; a ClassCastException here is caught
				// like any other reflective failure, and null is returned.
				ret = (View) mIMAdView;
			}
		} catch (Exception e) {
			Log.e(TAG , "Exception", e);
		}
		return ret;
	}

	public class ProxyListener implements InvocationHandler {
		/**
		 * Becomes true after the first completed or failed request; every callback after that,
		 * including the ignored ones, returns null at once.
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

			if (m.getName().equals("onShowAdScreen")) {
				// Don't use this method in Adstir.
			} else if (m.getName().equals("onDismissAdScreen")) {
				// Don't use this method in Adstir.
			} else if (m.getName().equals("onAdRequestFailed")) {
				// The error code is logged only when the callback passes two arguments and the
				// second is non-null.
				if (args.length == 2) {
					if (args[1] != null) {
						Log.w(TAG,"onAdRequestFailed ErrorCode:" + args[1].toString());
					}
				}
				Log.w(TAG, "NETWORK_INMOBI is StockOver.");
				adstirView.stockOver(Integer.toString(15));
				isCall = true;
			} else if (m.getName().equals("onAdRequestCompleted")) {
				// A completed request clears the RTB stock-over state in the AdstirView.
				adstirView.resetRtbStockOver();
				isCall = true;
			} else if (m.getName().equals("onLeaveApplication")) {
				// Don't use this method in Adstir.
			}
			return result;
		}

	}

}
