/*
 * Picks and runs one ad-network adapter per request, and reports which networks can run. A caller
 * stores a network ID string with setActiveSDK, then calls the static handle. That parses the ID,
 * checks that the network's SDK view class loads, builds the matching adapter subclass by
 * reflection through its public (AdstirView, Context) constructor, and calls its instance handle.
 * getAdapterExist runs the same load-and-construct test for each supported network and returns a
 * 1/0 flag per ID. ACTIVE_SDK and context are static, so they are shared by every view and adapter
 * in the process, and a new adapter is built on each handle call.
 */
package com.bribefen.adstir.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.util.AdstirUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * 1種Network ＝　1Adapterの制御を行う
 */
public abstract class AdapterBase {
	
	/** デバッグタグ用 */
	private static String TAG = "AdapterBase";	
	
	/** 広告表示を呼び出すView */
	protected final WeakReference<AdstirView> adstirViewReference;
	
	/** 選択されたSDK */
	private static String ACTIVE_SDK;
	
	/** コンテキスト */
	protected static Context context;
	
	/**
	 * コンストラクタ
	 * 
	 * @param adstirView AdstirView
	 */
	public AdapterBase(AdstirView adstirView, Context context) {
		// Only the view is kept, and only weakly, so an adapter does not keep the view from being
		// collected; subclasses must check the reference for null before use. The context argument
		// is not stored here.
		this.adstirViewReference = new WeakReference<AdstirView>(adstirView);
		
	}
	
	/**
	 * 選択されたSDKに対応するアダプターを取得します。
	 * 
	 * @param adstirView AdstirView
	 * @param selectionSdk 選択されたSDKのNetworkID
	 * @return AdapterBase アダプター
	 */
	private static AdapterBase getAdapter(AdstirView adstirView, String selectionSdk) {
		String adapterName = null;
		try {
			// Parses the ID as a decimal int; for example "9" selects the branch for NendAdView
			// below. A null or non-numeric ID throws NumberFormatException, which the general
			// handler catches, so the method returns null. Each branch first loads the SDK's view
			// class; if that class is absent, Class.forName throws ClassNotFoundException and no
			// adapter is loaded.
			switch (Integer.valueOf(selectionSdk).intValue()) {
			case AdstirUtil.NETWORK_ADMOB: {
				if (Class.forName("com.google.ads.AdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.AdMobAdapter";
					// getNetworkAdapter may itself return null, which is passed straight back to
					// handle.
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case AdstirUtil.NETWORK_ADSTA: {
				if (Class.forName("com.bribefen.adsta.AdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.AdstaAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case AdstirUtil.NETWORK_ADMAKER: {
				if (Class.forName("jp.co.nobot.libAdMaker.libAdMaker") != null) {
					adapterName = "com.bribefen.adstir.adapters.AdMakerAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case AdstirUtil.NETWORK_ADLANTIS: {
				if (Class.forName("jp.Adlantis.Android.AdlantisView") != null) {
					adapterName = "com.bribefen.adstir.adapters.AdLantisAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case AdstirUtil.NETWORK_ADSTIR: {
				if (Class.forName("com.bribefen.adserver.AdServerView") != null) {
					adapterName = "com.bribefen.adstir.adapters.AdServerAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case 9: {
				if (Class.forName("net.nend.android.NendAdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.NendAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case AdstirUtil.NETWORK_I_MOBILE: {
				if (Class.forName("jp.co.imobile.android.AdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.I_MobileAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case 15: {
				if (Class.forName("com.inmobi.androidsdk.IMAdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.InMobiAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case 18: {
				if (Class.forName("jp.co.dac.smarti.android.AdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.AdPapriAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case 26: {
				if (Class.forName("mediba.ad.sdk.android.openx.MasAdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.MedibaAdAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case 27: {
				if (Class.forName("com.bribefen.adstir.rtb.RTBView") != null) {
					adapterName = "com.bribefen.adstir.adapters.RTBAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				return null;
			}
			case AdstirUtil.NETWORK_AMOAD: {
				if (Class.forName("jp.co.cyberagent.AMoAdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.AMoAdAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
				if (Class.forName("jp.co.imobile.android.AdView") != null) {
					adapterName = "com.bribefen.adstir.adapters.I_MobileAdapter";
					return getNetworkAdapter(adapterName, adstirView);
				}
			}
			}
			// IDs matching no case leave the switch and end here with null.
			return null;
		}
		catch (ClassNotFoundException exception) {
			// A missing SDK class lands here; it is logged, and the null result makes handle log
			// "Invalid Adapter."
			Log.e(TAG, "ClassNotFoundException", exception);
			return null;
		}
		catch (Exception exception) {
			Log.e(TAG, "getAdapterException", exception);
			return null;
		}
	}
	
	/**
	 * クラス名からネットワークを取得します。
	 * 
	 * @param networkName ネットワーク名
	 * @param adstirView AdstirView
	 * @return AdapterBase アダプター
	 */
	private static AdapterBase getNetworkAdapter(String networkName, AdstirView adstirView) {
		AdapterBase adapterBase = null;
		try {
			// Loads the adapter class by its fully qualified name; a name with no class ends at
			// the outer ClassNotFoundException handler, and null is returned.
			Class<? extends AdapterBase> adapterClass = (Class<? extends AdapterBase>) Class.forName(networkName);
			Constructor<? extends AdapterBase> constructor = null;
			try {
				// Every adapter must declare a public constructor taking exactly (AdstirView,
				// Context), since getConstructor finds public constructors only; a failure is
				// logged and leaves constructor null.
				constructor = adapterClass.getConstructor(new Class<?>[] {
						AdstirView.class, Context.class });
			}
			catch (SecurityException exception) {
				Log.e(TAG, "SecurityException", exception);
			}
			catch (NoSuchMethodException exception) {
				Log.e(TAG, "NoSuchMethodException", exception);
			}
			catch (Exception exception) {
				Log.e(TAG, "getNetworkAdapterException", exception);
			}
			try {
				// The adapter gets the static context field, not the context passed to handle. If
				// constructor is still null, the NullPointerException thrown here is not caught in
				// this method and reaches getAdapter's general handler, which returns null. A
				// constructor that throws is wrapped in InvocationTargetException, logged, and
				// leaves adapterBase null.
				adapterBase = constructor.newInstance(new Object[] {
						adstirView, context });
			}
			catch (IllegalArgumentException exception) {
				Log.e(TAG, "IllegalArgumentException", exception);
			}
			catch (InstantiationException exception) {
				Log.e(TAG, "InstantiationException", exception);
			}
			catch (IllegalAccessException exception) {
				Log.e(TAG, "IllegalAccessException", exception);
			}
			catch (InvocationTargetException exception) {
				Log.e(TAG, "InvocationTargetException", exception);
			}
		}
		catch (ClassNotFoundException exception) {
			Log.e(TAG, "ClassNotFoundException", exception);
		}
		// Null after any failure that was caught above.
		return adapterBase;
	}
	
	/**
	 * 選択されたSDKのアダプターで広告を表示します。<br>
	 * 
	 * @param adstirView AdstirView
	 * @param context コンテキスト
	 * @throws Throwable 
	 */
	public static void handle(AdstirView adstirView, Context context) throws Throwable  {
		// ACTIVE_SDK must be set by setActiveSDK before this call; if it is still null, parsing
		// fails in getAdapter and only "Invalid Adapter." is logged. Because the field is static,
		// the ID last set by any caller applies to every view.
		AdapterBase adapterBase = getAdapter(adstirView, ACTIVE_SDK);
		if (adapterBase != null) {
			// The adapter is new for this call and receives the caller's context; it is not
			// cached, so each ad request repeats the reflective lookup.
			adapterBase.handle(context);
		}
		else {
			Log.e(TAG, "Invalid Adapter.");
		}
	}

	/**
	 * 広告を表示します。<br>
	 * 
	 * @param context コンテキスト
	 */
	public abstract void handle(Context context);

	
	/**
	 * setActiveSDK
	 * @param sdkCode
	 */
	public static void setActiveSDK(String sdkCode)
	{
		// Overwrites the one process-wide selection; the value is a decimal network ID string such
		// as "9", parsed later in getAdapter.
		ACTIVE_SDK = sdkCode;
	}

	
	/**
	 * @param context
	 * @return SharedPreferences
	 */
	protected SharedPreferences getSdkInitialPreference(Context context) {
		// The view must still be reachable, since getSpotNo is called on the result directly. The
		// preferences file is chosen by spot number, so each spot keeps its own stored SDK
		// parameters.
		AdstirView adstirView = this.adstirViewReference.get();
		return context.getSharedPreferences(AdstirUtil.getPreferenceSdkInitialKey(adstirView.getSpotNo()), Context.MODE_PRIVATE);
	}
	
	//NetworkのCheck================================================================
	//-------------------------------------------------------------------------------
	/**
	 * Networkのexistをcheck
	 * @param adstirView AdstirView
	 * @return NetworkIDごとの存在フラグ（1:存在する、0:存在しない）
	 */
	
	public static Map<Integer, Integer> getAdapterExist(AdstirView adstirView) {
		
		// The returned map always holds the twelve keys 2, 3, 4, 5, 7, 12, 10, 9, 15, 18, 26 and
		// 27, each mapped to 1 or 0.
		Map<Integer, Integer> existMap = new HashMap<Integer, Integer>();
		
//		ADMOB=================================================================================
		if (classCheck("com.google.ads.AdView")) {
			// A network counts as present only when its SDK view class loads and its adapter can
			// actually be constructed. Each check builds a throwaway adapter, so adapter
			// constructors run here too. Every branch writes its key, so a 0 flag means absent,
			// not unchecked.
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.AdMobAdapter", adstirView)) {
				existMap.put(AdstirUtil.NETWORK_ADMOB, 1);
				
				Log.i("NETWORK_ADMOB", "ExistSDK");
			} else {
				existMap.put(AdstirUtil.NETWORK_ADMOB, 0);
				Log.i("NETWORK_ADMOB", "NotExistSDK");
			}
		} 
		else {
			existMap.put(AdstirUtil.NETWORK_ADMOB, 0);
			Log.i("NETWORK_ADMOB", "NotExistSDK");
		}
		
//	 ADSTA=============================================================================
		if (classCheck("com.bribefen.adsta.AdView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.AdstaAdapter", adstirView)) {
				existMap.put(AdstirUtil.NETWORK_ADSTA, 1);
				Log.i("NETWORK_ADSTA", "ExistSDK");
			} else {
				existMap.put(AdstirUtil.NETWORK_ADSTA, 0);
				Log.i("NETWORK_ADSTA", "NotExistSDK");
			}
		} 
		else {
			existMap.put(AdstirUtil.NETWORK_ADSTA, 0);
			Log.i("NETWORK_ADSTA", "NotExistSDK");
		}
		
//	 ADMAKER=============================================================================
		if (classCheck("jp.co.nobot.libAdMaker.libAdMaker")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.AdMakerAdapter", adstirView)) {
				existMap.put(AdstirUtil.NETWORK_ADMAKER, 1);
				Log.i("NETWORK_ADMAKER", "ExistSDK");
			} else {
				existMap.put(AdstirUtil.NETWORK_ADMAKER, 0);
				Log.i("NETWORK_ADMAKER", "NotExistSDK");
			}
		} 
		else {
			existMap.put(AdstirUtil.NETWORK_ADMAKER, 0);
			Log.i("NETWORK_ADMAKER", "NotExistSDK");
		}

//	 ADLANTIS=============================================================================
		if (classCheck("jp.Adlantis.Android.AdlantisView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.AdLantisAdapter", adstirView)) {
				existMap.put(AdstirUtil.NETWORK_ADLANTIS, 1);
				Log.i("NETWORK_ADLANTIS", "ExistSDK");
			} else {
				existMap.put(AdstirUtil.NETWORK_ADLANTIS, 0);
				Log.i("NETWORK_ADLANTIS", "NotExistSDK");
			}
		} 
		else {
			existMap.put(AdstirUtil.NETWORK_ADLANTIS, 0);
			Log.i("NETWORK_ADLANTIS", "NotExistSDK");
		}

//	 ADSTIR=============================================================================
		if (classCheck("com.bribefen.adserver.AdServerView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.AdServerAdapter", adstirView)) {
				existMap.put(AdstirUtil.NETWORK_ADSTIR, 1);
				Log.i("NETWORK_ADSTIR", "ExistSDK");
			} else {
				existMap.put(AdstirUtil.NETWORK_ADSTIR, 0);
				Log.i("NETWORK_ADSTIR", "NotExistSDK");
			}
		} 
		else {
			existMap.put(AdstirUtil.NETWORK_ADSTIR, 0);
			Log.i("NETWORK_ADSTIR", "NotExistSDK");
		}

//	 AMOAD==============================================================================
		if (classCheck("jp.co.cyberagent.AMoAdView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.AMoAdAdapter", adstirView)) {
				existMap.put(AdstirUtil.NETWORK_AMOAD, 1);
				Log.i("NETWORK_AMOAD", "ExistSDK");
			} else {
				existMap.put(AdstirUtil.NETWORK_AMOAD, 0);
				Log.i("NETWORK_AMOAD", "NotExistSDK");
			}
		} 
		else {
			existMap.put(AdstirUtil.NETWORK_AMOAD, 0);
			Log.i("NETWORK_AMOAD", "NotExistSDK");
		}

//	 I_MOBILE==============================================================================
		if (classCheck("jp.co.imobile.android.AdView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.I_MobileAdapter", adstirView)) {
				existMap.put(AdstirUtil.NETWORK_I_MOBILE, 1);
				Log.i("NETWORK_I_MOBILE", "ExistSDK");
			} else {
				existMap.put(AdstirUtil.NETWORK_I_MOBILE, 0);
				Log.i("NETWORK_I_MOBILE", "NotExistSDK");
			}
		} 
		else {
			existMap.put(AdstirUtil.NETWORK_I_MOBILE, 0);
			Log.i("NETWORK_I_MOBILE", "NotExistSDK");
		}

//	 NEND============================================================================
		if (classCheck("net.nend.android.NendAdView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.NendAdapter", adstirView)) {
				// The networks from here on use literal IDs (9, 15, 18, 26, 27) that match the
				// literal cases in getAdapter; changing one means changing the other.
				existMap.put(9, 1);
				Log.i("NETWORK_NEND", "ExistSDK");
			} else {
				existMap.put(9, 0);
				Log.i("NETWORK_NEND", "NotExistSDK");
			}
		} 
		else {
			existMap.put(9, 0);
			Log.i("NETWORK_NEND", "NotExistSDK");
		}

//	 INMOBI==========================================================================
		if (classCheck("com.inmobi.androidsdk.IMAdView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.InMobiAdapter", adstirView)) {
				existMap.put(15, 1);
				Log.i("NETWORK_INMOBI", "ExistSDK");
			} else {
				existMap.put(15, 0);
				Log.i("NETWORK_INMOBI", "NotExistSDK");
			}
		} 
		else {
			existMap.put(15, 0);
			Log.i("NETWORK_INMOBI", "NotExistSDK");
		}

//	 ADPAPRI=========================================================================
		if (classCheck("jp.co.dac.smarti.android.AdView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.AdPapriAdapter", adstirView)) {
				existMap.put(18, 1);
				Log.i("NETWORK_ADPAPRI", "ExistSDK");
			} else {
				existMap.put(18, 0);
				Log.i("NETWORK_ADPAPRI", "NotExistSDK");
			}
		} 
		else {
			existMap.put(18, 0);
			Log.i("NETWORK_ADPAPRI", "NotExistSDK");
		}

//	 MEDIBA==========================================================================
		if (classCheck("mediba.ad.sdk.android.openx.MasAdView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.MedibaAdAdapter", adstirView)) {
				existMap.put(26, 1);
				Log.i("NETWORK_MEDIBA", "ExistSDK");
			} else {
				existMap.put(26, 0);
				Log.i("NETWORK_MEDIBA", "NotExistSDK");
			}
		} 
		else {
			existMap.put(26, 0);
			Log.i("NETWORK_MEDIBA", "NotExistSDK");
		}

//	 RTB=============================================================================
		if (classCheck("com.bribefen.adstir.rtb.RTBView")) {
			if (getNetworkAdapterExist("com.bribefen.adstir.adapters.RTBAdapter", adstirView)) {
				existMap.put(27, 1);
				Log.i("NETWORK_RTB", "ExistSDK");
			} else {
				existMap.put(27, 0);
				Log.i("NETWORK_RTB", "NotExistSDK");
			}
		} 
		else {
			existMap.put(27, 0);
			Log.i("NETWORK_RTB", "NotExistSDK");
		}
		// HashMap order is unspecified, so callers should look flags up by ID rather than rely on
		// iteration order.
		return existMap;
	}
	
	/**
	 * クラス名からAdapterがあるかをcheckします。
	 *
	 *
	 * @param networkName ネットワーク名
	 * @param adstirView AdstirView
	 * @return Adapterを生成できた場合はtrue
	 */
	private static boolean getNetworkAdapterExist(String networkName, AdstirView adstirView) {
		
		try {
			// Same load-and-construct steps as getNetworkAdapter, but every failure returns false,
			// so the constructor is never used while null.
			Class<? extends AdapterBase> adapterClass = (Class<? extends AdapterBase>) Class.forName(networkName);
			Constructor<? extends AdapterBase> constructor = null;
			try {
				constructor = adapterClass.getConstructor(new Class<?>[] {
						AdstirView.class, Context.class });
			}
			catch (SecurityException exception) {
				Log.e(TAG, "SecurityException", exception);
				return false;
			}
			catch (NoSuchMethodException exception) {
				Log.e(TAG, "NoSuchMethodException", exception);
				return false;
			}
			catch (Exception exception) {
				Log.e(TAG, "getNetworkAdapterExistException", exception);
				return false;
			}
			try {
				// The new adapter is discarded; only whether construction succeeded matters. It is
				// built with the static context field, so each adapter constructor sees that
				// field's value at the time of the check.
				constructor.newInstance(new Object[] {
						adstirView, context });
				return true;
			}
			catch (IllegalArgumentException exception) {
				Log.e(TAG, "IllegalArgumentException", exception);
				return false;
			}
			catch (InstantiationException exception) {
				Log.e(TAG, "InstantiationException", exception);
				return false;
			}
			catch (IllegalAccessException exception) {
				Log.e(TAG, "IllegalAccessException", exception);
				return false;
			}
			catch (InvocationTargetException exception) {
				Log.e(TAG, "InvocationTargetException", exception);
				return false;
			}
		}
		catch (ClassNotFoundException exception) {
			Log.e(TAG, "ClassNotFoundException", exception);
			return false;
		}
	}
	
	/**
	 * クラス名で存在するかチェック
	 * 
	 * 
	 * @param className クラス名
	 */
	private static boolean classCheck(String className) {
		try {
			// Class.forName with one argument also initializes the class, so the first check runs
			// the SDK class's static initializers; a missing class gives false.
			if (Class.forName(className) == null) {
				return false;
			}
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	//-------------------------------------------------------------------------------
}
