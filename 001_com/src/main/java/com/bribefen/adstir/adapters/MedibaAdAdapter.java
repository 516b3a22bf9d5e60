/*
 * Creates a mediba ad view by reflection and gives it the id stored under preference key 26. The
 * view is linked to a listener bridge class and started, then posted to the AdstirView. The bridge
 * is an instance of a separate class that accepts an InvocationHandler. ProxyListener is that
 * handler; it turns the first receive or failure event into either a reset of the RTB stock-over
 * state or a stock-over report for network 26. Any reflective failure makes setUpMedibaAdRequest
 * return null, and handle then reports network 26 stock over.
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
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class MedibaAdAdapter extends AdapterBase {

    private static final String TAG = "MedibaAdAdapter";
    protected static final String ClassName = "mediba.ad.sdk.android.openx.MasAdView";
    protected static final String BridgeListenerClassName = "com.bribefen.adstir.bridge.medibaad.Adstir2MedibaAdListener";
    private static final String ListenerClass = "mediba.ad.sdk.android.openx.MasAdListener";
    /**
     * Holds the start method looked up on the latest view made; it is invoked right after it is
     * set.
     */
    private Method start;

    public MedibaAdAdapter(AdstirView adstirView,Context context) {
        super(adstirView,context);
    }

    @Override
    public void handle(Context context) {
        AdstirView adstirView = adstirViewReference.get();
        if (adstirView == null) {
            // AdstirViewが取得できない
            Log.e(TAG, "adstirView is blank.");
            return;
        }
        Activity activity = adstirView.activityReference.get();
        if (activity == null) {
            Log.e(TAG, "activity is blank.");
            return;
        }
        // setUpMedibaAdRequest returns null when reflection fails, and the network is then
        // reported stock over.
        Object medibaAdView = setUpMedibaAdRequest(context);
        if (medibaAdView == null) {
            adstirView.stockOver(Integer.toString(26));
            return;
        }
        adstirView.handler.post(new AdstirView.ViewAdRunnable(adstirView, (ViewGroup) medibaAdView));
    }

    private Object setUpMedibaAdRequest(Context context) {
        Log.d(TAG, "create MedibaAdRequest.");
        SharedPreferences pref = getSdkInitialPreference(context);
        Log.d(TAG, "call Preference Object.");
        // The stored value is split on AdstirUtil.DELIMITER, and only the first part, the au id,
        // is used.
        String[] medibaAdInfo = pref.getString(Integer.toString(26), "").split(AdstirUtil.DELIMITER);
        if (medibaAdInfo == null) {
            Log.e(TAG, "medibaAdInfo is NULL.");
        }
        String auID = medibaAdInfo[0];
        Object medibaAdView = null;

        // リフレクションを用いて動的にインスタンスを作成する。
        Class<?> medibaAdClass = null;
        try {
            medibaAdClass = Class.forName(ClassName);
            if (medibaAdClass != null) {
                Class<?>[] argClasses = new Class[] { Context.class };
                Constructor<?> constructor = medibaAdClass.getConstructor(argClasses);
                Object[] argObj = new Object[] { context };
                // The view is built with the context passed to handle, not with the activity.
                medibaAdView = constructor.newInstance(argObj);
                Class<?> medibaAdViewClass = medibaAdView.getClass();
                Method setauIdlMethod = medibaAdViewClass.getMethod("setAuid", String.class);
                setauIdlMethod.invoke(medibaAdView, auID);
                // Class.forName throws when the bridge class is absent, so a view that has already
                // been made is dropped by the catch.
                Class<?> medibaAdListenerClass = Class.forName(BridgeListenerClassName);
                Object medibaAdListener = medibaAdListenerClass.newInstance();
                Method adListenerMethod = medibaAdListener.getClass().getMethod("setAdListener", InvocationHandler.class);
                // The bridge receives ProxyListener as its handler and is then set as the view's
                // listener through the SDK's listener type.
                adListenerMethod.invoke(medibaAdListener, new ProxyListener());
                Method medibaAdListenerMethod = medibaAdViewClass.getMethod("setAdListener", Class.forName(ListenerClass));
                medibaAdListenerMethod.invoke(medibaAdView, medibaAdListener);
                // start runs last, after the au id and the listener are set, so the listener is in
                // place when the view starts.
                start = medibaAdViewClass.getMethod("start");
                start.invoke(medibaAdView);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            // Reset to null so that a half-configured view counts as a failure; without it, handle
            // would post a view whose setup threw.
            medibaAdView = null;
        }
        return medibaAdView;
    }

    public class ProxyListener implements InvocationHandler {
        /**
         * Set by the first handled receive or failure event; later events return null without
         * effect.
         */
        boolean isCall = false;
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {

            if (isCall) {
                return null;
            }

            Object result = null;
            AdstirView adstirView = adstirViewReference.get();
            if (adstirView == null) {
                Log.w(TAG, "adstirView is null.");
                return null;
            }

            // A receive event clears the RTB stock-over state and a failure event reports network
            // 26 stock over; any other value leaves isCall false, so later events are still
            // handled.
            if (proxy.toString().equals("onReceiveAd")||proxy.toString().equals("onReceiveRefreshedAd")) {
                adstirView.resetRtbStockOver();
                isCall = true;
            }else if(proxy.toString().equals("onFailedToReceiveAd") || proxy.toString().equals("onFailedToReceiveRefreshedAd")) {
                Log.w(TAG, "onFailedMedibaAd");
                adstirView.stockOver(Integer.toString(26));
                isCall = true;
            }
            return result;
        }

    }
}
