/*
 * A banner view that hosts a WebView loading an ad page built from RTBConst with the media ID,
 * spot number, encrypted ANDROID_ID and package name. WebViews are cached per spot in static maps,
 * and oldClass records which context last got a fill, so a view recreated in that context reuses
 * the loaded page and reports success without loading again. startView attaches the WebView and
 * either replays that success or starts a thread that posts the load to the UI thread, waits 5 s
 * and reports failure if the page never answered. The page answers through setAdStatus, whose
 * result is posted to the UI thread for the listener. Window visibility drives startView and
 * stopView.
 */
package com.bribefen.adstir.rtb;

import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RTBView extends LinearLayout {
	/**
	 * Keyed by uniqSpotName and shared by all instances, so a later view for the same spot can
	 * take over the same WebView and its loaded page.
	 */
	private static Map<String,WebView> oldWebview = Collections.synchronizedMap(new HashMap<String, WebView>());
	/**
	 * Per spot, the context string of the last fill, or null after a no-fill or timeout; it is
	 * compared with context.toString() to decide reuse.
	 */
	private static Map<String,String> oldClass = Collections.synchronizedMap(new HashMap<String, String>());
	private static final String TAG = "RTBView";
	/**
	 * Hashed with SHA-256 in makeKey to give a 32-byte AES key.
	 */
	private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	/**
	 * Used as raw UTF-8 bytes for the IV, so it must stay 16 single-byte characters for AES.
	 */
	private static final String ENCRYPTION_IV = "5GUNjveGqIy7x5JW";
	private String application_symbol = null;
	private String ad_space_no = null;
	/**
	 * URL-safe Base64 of the encrypted ANDROID_ID, or empty when the ID is unavailable.
	 */
	private String uidAes = null;
	private String origin = null;
	private ConnectivityManager cm;
	private WebView wv;
	private RTBListener rtbListener;
	private Handler handler;
	private Thread thread;
	/**
	 * 0 until the page answers, 1 for a fill and -1 for no fill; written from the JavaScript
	 * bridge and read by the loader thread after its wait.
	 */
	private Integer adStatus = 0;
	private Context context;

	/**
	 * Used when inflated from XML: the unnamespaced media and spot attributes become the media ID
	 * and spot number, and both stay null without attributes.
	 */
	public RTBView(Context context, AttributeSet attrs) {
		super(context);
		String media = null;
		String spot = null;
		if (attrs != null) {
			media = attrs.getAttributeValue(null, "media");
			spot = attrs.getAttributeValue(null, "spot");
		}
		_init(context, media, spot);
	}
	public RTBView(Context context, String application_symbol, String ad_space_no) {
		super(context);
		_init(context, application_symbol, ad_space_no);
	}
	private void _init(Context context, String application_symbol, String ad_space_no) {
		this.application_symbol = application_symbol;
		this.ad_space_no = ad_space_no;
		Log.i(TAG, "Media ID:" + application_symbol);
		Log.i(TAG, "Spot No:" + ad_space_no);
		cm = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		handler = new Handler();
		this.context = context;
		
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		String uid = null;
		try {
			uid = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// A missing ID sends an empty uid; if encryption fails, encodeAES returns null and uidAes
		// holds that null.
		if (uid != null) {
			try {
				uidAes = encodeAES(uid.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			uidAes = "";
		}
		origin = context.getPackageName();

		// Reuses the cached WebView only when one exists for this spot and the last fill came from
		// a context with the same toString; otherwise a new one is built and replaces the cache
		// entry.
		wv = oldWebview.get(uniqSpotName());
		if (wv == null || ! context.toString().equals(oldClass.get(uniqSpotName()))) {
			// Built on the application context so that the cached WebView does not keep the
			// activity referenced.
			wv = new WebView(context.getApplicationContext());
			try {
				// Reflection keeps the call working on older APIs; if the field or method is
				// missing, the exception is ignored and the default layer type stays.
				Object LAYER_TYPE_SOFTWARE = View.class.getField("LAYER_TYPE_SOFTWARE").get(null);
				WebView.class.getMethod("setLayerType", int.class, Paint.class).invoke(wv, LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
			}
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			wv.setHorizontalScrollBarEnabled(false);
			wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			wv.getSettings().setSupportZoom(true);
			wv.getSettings().setPluginsEnabled(true);
			// Before API 17 the page's script could reach any public method of the interface by
			// reflection, so the ad answers only from 17 on; older ones end on the 5 s timeout.
			if (Build.VERSION.SDK_INT >= 17) {
				wv.addJavascriptInterface(this, "adstir_rtb_android");
			}
			wv.setWebViewClient(new RTBViewClient(this.context));
			oldWebview.put(uniqSpotName(), wv);
		}
	}
	/**
	 * Plain concatenation with no separator, e.g. media "ab" with spot "1" and media "a" with spot
	 * "b1" share the key "ab1".
	 */
	private String uniqSpotName() {
		return application_symbol + ad_space_no;
	}
	
	/**
	 * Runs on its own thread. Only while the view is shown and online, it resets adStatus, posts
	 * the page load to the UI thread, sleeps 5 s and then treats a status still at zero as a
	 * failure.
	 */
	private Runnable loadAd = new Runnable() {
		public void run() {
			if (isShow && isConnected()) {
				adStatus = 0;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The base URL ends in the current time in milliseconds, so each load gets
						// a different base URL.
						String url = "http://rtb.adserver.example/" + new Date().getTime();
						String loadContent = String.format(RTBConst.rtbViewString(), "app", application_symbol, ad_space_no, uidAes, origin);
						wv.loadDataWithBaseURL(url, loadContent, "text/html", "UTF8", "");
					}
				});
				try{Thread.sleep(5000);} catch(InterruptedException e) {}
				if (isShow && adStatus == 0) {
					Log.i(TAG, "There is no answer from the server for a long time.");
					// Clearing the fill record stops a later view in this context from replaying
					// success on a page that never answered.
					oldClass.put(uniqSpotName(), null);
					// On the UI thread, as the page's answers are: the listener may stop the WebView.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (rtbListener != null) {
								rtbListener.onFailed();
							}
						}
					});
				}
			}
		}
	};
	
	private boolean isShow;
	void startView() {
		// Does nothing while already shown, so repeated visibility events start only one load.
		if (isShow) return;
		isShow = true;
		// The shared WebView may still sit in an earlier RTBView for this spot and must be
		// detached before it can be added here.
		if (wv != null && wv.getParent() != null) {
			((ViewGroup)wv.getParent()).removeAllViews();
		}
		this.addView(wv);
		
		// On the first showing after attach, if this context already had a fill for the spot, the
		// cached page is kept and success is posted without loading again.
		if (first && context.toString().equals(oldClass.get(uniqSpotName()))) {
			Log.i(TAG, "adstirRTB restart.");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (rtbListener != null) {
						rtbListener.onReceived();
					}
				}
			});
		} else {
			Log.i(TAG, "adstirRTB start.");
			// loadAd
			if (thread == null) {
				thread = new Thread(loadAd);
			}
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}
	void stopView() {
		// Only stops loading when the WebView is attached here; the loader thread is not
		// interrupted, and it checks isShow after its sleep, so it reports nothing.
		if (!isShow) return;
		isShow = false;
		Log.i(TAG, "adstirRTB stop.");
		thread = null;
		if (wv != null) {
			if (wv.getParent() == this) {
				Log.i(TAG, "stopLoading");
				wv.stopLoading();
			}
		}
	}
	
	/**
	 * True from attach until the first visible event, but false from the start when the parent is
	 * an AdstirView, so only the first showing after a plain attach may replay a cached fill.
	 */
	private boolean first = true;
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			startView();
			this.setVisibility(View.VISIBLE);
			this.wv.setVisibility(View.VISIBLE);
			this.first = false;
		} else {
			stopView();
			this.setVisibility(View.GONE);
			this.wv.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		first = true;
		if (this.getParent() != null && this.getParent().getClass() == AdstirView.class) {
			first = false;
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		first = true;
	}
	
	public void setAdListener(RTBListener rtbListener) {
		this.rtbListener = rtbListener;
	}
	
	/**
	 * AES in CBC mode with PKCS5 padding, using the derived key and IV, then URL-safe Base64 from
	 * the bundled encoder; any exception yields null.
	 */
	private String encodeAES(byte[] src) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, makeKey(), makeIv());
			return Base64.encodeBytes(cipher.doFinal(src), Base64.URL_SAFE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private Key makeKey() {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] key = md.digest(ENCRYPTION_KEY.getBytes("UTF-8"));
			return new SecretKeySpec(key, "AES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private AlgorithmParameterSpec makeIv() {
		try {
			return new IvParameterSpec(ENCRYPTION_IV.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * No manager or no active network counts as offline, while an exception from the query counts
	 * as online so the load is still tried.
	 */
	private boolean isConnected() {
		try {
			if (cm == null) return false;
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) return false;
			return ni.isConnected();
		} catch (Exception e) {
			return true;
		}
	}
	
	// Called from the ad page's JavaScript through the "adstir_rtb_android" interface.
	@JavascriptInterface
	public void setAdStatus(String jsStatus) {
		adStatus = Integer.valueOf(jsStatus);
		if (adStatus == 1) {
			Log.i(TAG, "Loaded Ad");
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Records the fill under this context so that a view recreated in the same
					// context can replay success.
					oldClass.put(uniqSpotName(), context.toString());
					if (rtbListener != null) {
						rtbListener.onReceived();
					}
				}
			});
		} else if(adStatus == -1) {
			Log.i(TAG, "No fill");
			handler.post(new Runnable() {
				@Override
				public void run() {
					oldClass.put(uniqSpotName(), null);
					if (rtbListener != null) {
						rtbListener.onFailed();
					}
				}
			});
		}
	}
}
