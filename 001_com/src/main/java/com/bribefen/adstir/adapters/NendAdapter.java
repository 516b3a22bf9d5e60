/*
 * Creates a nend banner view by reflection from a spot id and an API key that are stored together
 * under preference key 9, and posts it to the AdstirView. handle parses the stored value into the
 * Spotid and Apikey fields before getInstance reads them, so that order must hold. If parsing or
 * construction fails, network 9 is reported stock over. On success the RTB stock-over state is
 * reset right away, without waiting for any ad callback.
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

public class NendAdapter extends AdapterBase {

	private static final String TAG = "nendAdapter.";
	protected static final String ClassName = "net.nend.android.NendAdView";
	private Activity activity;
	private int Spotid;
	private String Apikey;


	public NendAdapter(AdstirView adstirView,Context context) {
		super(adstirView,context);
		this.activity = adstirView.activityReference.get();
	}

	@Override
	public void handle(Context context) {
		AdstirView adstirView = adstirViewReference.get();
		if (adstirView == null) {
			// AdstirViewが取得できない
			return;
		}
		Activity activity = adstirView.activityReference.get();
		if (activity == null) {
			// Activityが取得できない
			return;
		}
		SharedPreferences pref = getSdkInitialPreference(context);
		// The split gives the spot id first and the API key second; any further parts are ignored.
		String[] id_key= pref.getString(Integer.toString(9), "").split(AdstirUtil.DELIMITER);
		View view = null;
		try {
			Spotid = Integer.valueOf(id_key[0]);
			Apikey = id_key[1];
			view = getInstance(activity);
		} catch (Exception e) {
			// A non-numeric spot id, or a value without the delimiter, gives no view.
			Log.e(TAG, "Exception", e);
		}
		if (view == null) {
			adstirView.stockOver(Integer.toString(9));
			return;
		}
		adstirView.resetRtbStockOver();
		adstirView.handler.post(new AdstirView.ViewAdRunnable(adstirView,(ViewGroup) view));
	}


	private View getInstance(Activity activity) {
		Class<?> nendClass = null;
		Object nend = null;

		// リフレクションを用いて動的にインスタンスを作成する。
		try {
			nendClass = Class.forName(ClassName);
			if (nendClass != null) {
				Class<?>[] argClasses = new Class[] { Context.class , int.class , String.class };
				Constructor<?> constructor = nendClass.getConstructor(argClasses);
				Object[] argObj = new Object[]{ activity , Spotid , Apikey };
				nend = constructor.newInstance(argObj);
			}
		} catch (Exception e) {
			Log.e(TAG , "Exception", e);
		}
		// nend stays null when the class is missing or construction throws, so handle receives
		// null and reports stock over.
		return (View) nend;
	}



}
