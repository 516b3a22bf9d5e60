package com.bribefen.adstir;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bribefen.adstir.adapters.AdapterBase;
import com.bribefen.adstir.logic.ChooseSdk;
import com.bribefen.adstir.logic.DistributionRecord;
import com.bribefen.adstir.logic.InitialSdkSetting;
import com.bribefen.adstir.logic.Weights;
import com.bribefen.adstir.util.AdstirUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Main class to Display and Control an AdStir ads View.
 */
public class AdstirView extends RelativeLayout {

    // -------------------------------------------------
    // Parameters
    // -------------------------------------------------

    /**
     * A weak reference to the current activity for this View (to prevent memory leaks).
     */
    public WeakReference<Activity> activityReference;

    /**
     * The AdStir app ID read from the manifest meta-data.
     */
    public static String APP_ID = "";
    /**
     * May be null when the one-argument constructor is used. It selects the preference file
     * through getPreferenceSettingSdkDataKey.
     */
    private final Integer spotNo;

    // -------------------------------------------------
    // Constructors
    // -------------------------------------------------
    private Weights weights;
    private final Context context;
    private final String TAG = "AdstirView";
    /**
     * AdstirView Constructor (one argument version called from code).
     * @param activity The activity which embeds the AdStirView class
     */
    public AdstirView(Activity activity) {
        this(activity, null);
    }

    /**
     * AdstirView Constructor.
     * @param activity The activity which embeds the AdStirView class
     * @param spotNo 面別集計用に各広告面に発行される番号
     */
    public AdstirView(Activity activity, Integer spotNo) {
        super(activity);
        this.context = activity;
        this.spotNo = spotNo;
        Log.i(TAG, "spotNo = " + this.spotNo);
        ApplicationInfo ai = null;
        try {
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Log.i(TAG + "info", ai.toString());
            // get() rather than getString() so that a manifest value parsed as a number still
            // yields its text through toString().
            Object app_id = ai.metaData.get("ADSTIR_APP_ID");
            APP_ID = app_id.toString();
            Log.i(TAG + APP_ID, APP_ID);
            weights = new Weights(activity);
            weights.setSpotNo(this.spotNo);
            weights.setParams(APP_ID);
            weights.init();

        } catch (Exception e) {
            Log.e(TAG,"Exception", e);
        }

        // sanity check (just to make sure we've setup our AppID
        if (!APP_ID.equals("")) {
            _init(activity);
        } else {
            Log.e(TAG, "you need setting ADSTIR_APP_ID for AndroidManifest.xml.");
        }
    }

    protected void _init(Activity activity) {
        activityReference = new WeakReference<Activity>(activity);
        superViewReference = new WeakReference<RelativeLayout>(this);
        // Both flags are set before the thread starts. While isScheduled is true, a visibility
        // change can't launch a second init run.
        isFirst = true;
        isScheduled = true;
        hasWindow = true;

        // The settings download and weight request run off the UI thread, and InitRunnable posts
        // its result back through the handler.
        Thread thread = new Thread(InitRunnable);
        thread.start();
        // disable scroll bars
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
    }

    // -------------------------------------------------
    // Utility Methods
    // -------------------------------------------------

    private boolean isFirst;
    /**
     * Handler used to post work to the UI thread.
     */
    public final Handler handler = new Handler();

    /**
     * A weak reference to this view, used as the container for ad views (to prevent memory leaks)
     */
    public WeakReference<RelativeLayout> superViewReference;

    private boolean isScheduled;

    private boolean hasWindow;

    /**
     * Restarts initialization when the view becomes visible again.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        // A new init run starts on a return to VISIBLE only after the view has once been INVISIBLE
        // (isFirst false) and no run is pending.
        if (visibility == View.VISIBLE) {
            setHasWindow(true);

            if (!isScheduled && !isFirst) {
                isScheduled = true;
                Thread initThread = new Thread(InitRunnable);
                initThread.start();
            }

        } else if (visibility == View.INVISIBLE) {
            setHasWindow(false);
            if (isFirst) {
                isFirst = false;
            }
        }
    }

    // -------------------------------------------------
    // Lifecycle methods
    // -------------------------------------------------

    /**
     * Marks the view as visible and lets the active adapter handle the view.
     */
    public void start() {
        onWindowVisibilityChanged(View.VISIBLE);

        // The adapter is only handled once a network ID has been chosen. See adapterBaseRun.
        adapterBaseRun();
    }

    /**
     * Removes all ad views from this view.
     */
    public void stop() {
        final RelativeLayout superView = this.superViewReference.get();

        if (superView == null) {
            return;
        }
        superView.removeAllViews();
    }

    /**
     * Passes the stock-over of the given network to the weights and re-runs initialization.
     *
     * @param netWorkSDKID
     */
    public void stockOver(String netWorkSDKID) {
        weights.stockOver(netWorkSDKID);

        // Starts another init run directly, without checking or setting isScheduled.
        Thread thread = new Thread(InitRunnable);
        thread.start();
    }

    /**
     * Marks the RTB network ("27") available again for this spot, undoing its stock over.
     */
    public void resetRtbStockOver() {
        SharedPreferences statusPref = context.getSharedPreferences(AdstirUtil.getPreferenceWeightStatusKey(spotNo), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = statusPref.edit();
        editor.putBoolean(Integer.toString(27), true);
        editor.commit();
    }

    private Runnable InitRunnable = new Runnable(){

        public void run(){

            String settingSdkDataKey = AdstirUtil.getPreferenceSettingSdkDataKey(spotNo);
            SharedPreferences preference = context.getSharedPreferences(settingSdkDataKey, Context.MODE_PRIVATE);
            Log.i("init", "初期化開始");
            SharedPreferences.Editor editor = preference.edit();
            // Marked true before InitialSdkSetting runs. adHandler turns it back to false when
            // network "0" is chosen.
            editor.putBoolean(AdstirUtil.SDK_SETTINGS, true);
            editor.commit();
            new InitialSdkSetting(context, APP_ID, spotNo);

            // Called on the background thread, before the UI-thread part below.
            weights.request();

            // The handler belongs to the thread that built the view, normally the UI thread. That
            // is where adHandler and the view changes run.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    adHandler();

                    // Cleared only after adHandler. Its start() call checks isScheduled, and
                    // clearing it first would let that call launch another init run.
                    isScheduled = false;
                }
            });
        }
    };

    private void adHandler(){
        ChooseSdk chooseSdk = new ChooseSdk(context, this);
        chooseSdk.execute();
        // Static, so all views share the last chosen network. pushSubView and countImp read it.
        ACTIVE_NETWORK_ID = ChooseSdk.getChooseSDKId();

        Log.i(TAG,"" + ACTIVE_NETWORK_ID);

        //ACTIVE_NETWORK_IDが０の場合、端末にSDK設定を保存しないようにして、次回起動時にSDK設定情報をダウンロードします。
        if (ACTIVE_NETWORK_ID.equals("0")){
            SharedPreferences preference = context.getSharedPreferences(AdstirUtil.getPreferenceSettingSdkDataKey(spotNo), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(AdstirUtil.SDK_SETTINGS, false);
            editor.commit();
        }

        // Tell the adapter which SDK is active
        AdapterBase.setActiveSDK(ACTIVE_NETWORK_ID);
        // Passes control to the adapter for the chosen network.
        start();
    }

    /**
     * A runnable designed to push the next view to AdStirView
     *
     */
    public static class ViewAdRunnable implements Runnable {
        /**
         * A weak reference, so a posted runnable doesn't keep a discarded view alive.
         */
        private final WeakReference<AdstirView> adstirViewReference;
        private final ViewGroup nextView;

        /**
         * Contructor for ViewAdRunnable.
         *
         * @param adstirView
         * @param nextView
         */
        public ViewAdRunnable(AdstirView adstirView, ViewGroup nextView) {
            this.adstirViewReference = new WeakReference<AdstirView>(adstirView);
            this.nextView = nextView;
        }

        @Override
        public void run() {
            AdstirView adstirView = adstirViewReference.get();
            if (this.nextView == null) {
                return;
            }
            if (adstirView != null) {
                adstirView.pushSubView(this.nextView);
            }
        }
    }

    /**
     * Replaces the view currently displayed in the AdStirView root layout with a new one passed in as an argument.
     *
     * @param newView The new ViewGroup to display in the root layout of the AdStirView class.
     */
    public void pushSubView(ViewGroup newView) {
        // do nothing if the container is gone
        final RelativeLayout superView = this.superViewReference.get();
        if (superView == null) {
            return;
        }

        superView.removeAllViews();

        // initialize layout parameters
        LayoutParams parameters = null;
        // Expects a numeric ACTIVE_NETWORK_ID; Integer.valueOf throws NumberFormatException for
        // null or non-numeric text.
        if (Integer.valueOf(ACTIVE_NETWORK_ID).intValue() == AdstirUtil.NETWORK_ADLANTIS ||
                Integer.valueOf(ACTIVE_NETWORK_ID).intValue() == AdstirUtil.NETWORK_I_MOBILE) {
            // networks 5 and 10 get a fixed height of 50dp
            DisplayMetrics disp = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(disp);
            // 50dp in pixels: at a density of 2.0 this is 100 px, and at 1.5 it is 75 px.
            int height = (int)(50 * disp.density);
            Log.d(TAG, new StringBuilder("Advertising height = ")
            .append(height).toString());
            Log.d(TAG,
                    new StringBuilder("Metrics : ")
                            .append("density = ").append(disp.density).append(" , ")
                            .append("hightPixels = ").append(disp.heightPixels).append(" , ")
                            .append("widthPixels = ").append(disp.widthPixels).append(" , ")
                            .append("xdpi = ").append(disp.xdpi).append(" , ")
                            .append("ydpi = ").append(disp.ydpi).toString());
            parameters = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        } else {
            parameters = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        superView.addView(newView, parameters);
        // Each pushed view records one impression for the active network and this spot.
        countImp();
    }

    private static String ACTIVE_NETWORK_ID = null;

    private void countImp(){
        new DistributionRecord(context, ACTIVE_NETWORK_ID, this.spotNo);
    }

    /**
     * A boolean indicating if our activity currently has an embedded window.
     *
     * @return
     */
    public boolean isHasWindow() {
        return hasWindow;
    }

    /**
     * Sets whether or not the current activity has an embedded window.
     *
     * @param hasWindow
     */
    public void setHasWindow(boolean hasWindow) {
        this.hasWindow = hasWindow;
    }

    /**
     * Returns the current AdstirAppId.
     *
     * @return
     */
    public String getAdstirAppId() {
        if (APP_ID == null)
            Log.e(TAG, "Doesn't setting AdstirAppId.");
        return APP_ID;
    }

    // -------------------------------------------------
    // Periodic weight update
    // -------------------------------------------------

    private static class WeightRunnable implements Runnable {
        private final WeakReference<AdstirView> adstirViewReference;

        public WeightRunnable(AdstirView adstirView) {
            this.adstirViewReference = new WeakReference<AdstirView>(adstirView);
        }

        @Override
        public void run() {
            AdstirView adstirView = adstirViewReference.get();
            final Activity activity = adstirView.activityReference.get();

            adstirView.weights.request();
        }
    }

    private void adapterBaseRun() {
        try {

            // Nothing is handled until a network ID has been chosen. Throwable is caught so that
            // an adapter failure is only logged.
            if(ACTIVE_NETWORK_ID != null){
                AdapterBase.handle(this, context);
            }
        } catch (Throwable e) {
            Log.e(TAG, "adapterBaseRun Throwable" , e);
        }
    }

    public ScheduledExecutorService scheduler;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new single-thread scheduler is created on each attach and shut down on detach. The
        // first weight update comes after UPDATE_WEIGHTS_SECOND seconds and then repeats at that
        // interval.
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(new WeightRunnable(this), AdstirUtil.UPDATE_WEIGHTS_SECOND, AdstirUtil.UPDATE_WEIGHTS_SECOND, TimeUnit.SECONDS);
        Log.i(TAG, "onAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdown() lets a running update finish but stops any further runs.
            scheduler.shutdown();
        }
    }

    /**
     * Returns the spot number of this view.
     *
     * @return
     */
    public Integer getSpotNo() {
        return spotNo;
    }

}
