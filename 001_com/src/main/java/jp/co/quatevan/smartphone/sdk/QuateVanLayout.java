/*
 * Shows one ad in a RelativeLayout that wraps a JavaScript-enabled WebView and reloads that ad
 * over time. init must run first, because it records the Activity, builds mad and adds the
 * WebView; until then, visibility changes and reload only log. When the window is shown, settings
 * are fetched off the UI thread, location updates are requested, and a one-thread scheduler loads
 * ads once or at the rotation interval. Hiding the window cancels both. A touch opens the ad's
 * redirect URL, and a width change during measuring reloads the ad.
 */
package jp.co.quatevan.smartphone.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.utils.EnvUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.SettingsUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.SubscriberIdUtil;
import jp.co.quatevan.smartphone.sdk.entity.Settings;
import jp.co.quatevan.smartphone.sdk.logic.AdLogic;
import jp.co.quatevan.smartphone.sdk.logic.LocationLogic;
import jp.co.quatevan.smartphone.sdk.logic.SettingsApiLogic;
import jp.co.quatevan.smartphone.sdk.task.AdTask;

/**
 * 広告のレイアウトを管理するクラスです。
 *
 */
public class QuateVanLayout extends RelativeLayout {
	
	/**
	 * WebViewのTagです。
	 */
	public static final String TAG_WEBVIEW = "quatevan.webview";

	/**
	 * WebView
	 */
	private WebView wv;
	
	/**
	 * 広告IDや画面情報を管理します。
	 */
	public QuateVanJs mad;
	
	/**
	 * 最大幅指定です。
	 */
	public int maxWidth = 0;

	/**
	 * 最大高さ指定です。
	 */
	int maxHeight = 0;

	/**
	 * 初期化が済んだかのフラグです。
	 */
	boolean initialized = false;

	/**
	 * 発行すべきパーミッションが定義されていなさそうかのフラグです。
	 */
	boolean permissionLocDisabled = false;
	
	/**
	 * スケジュールを行っているかどうかです。
	 */
	Boolean isScheduled = false;

	/**
	 * スケジューラーです。
	 */
	ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
	{
		// Its thread ends when nothing is left scheduled, so a layout that is gone leaves none behind.
		scheduler.setKeepAliveTime(1, TimeUnit.SECONDS);
		// There is one core thread, so ad loads, settings retries and cancels never run at the
		// same time.
		scheduler.allowCoreThreadTimeOut(true);
	}

	/**
	 * future
	 */
	ScheduledFuture future;

	/**
	 * 設定値です。
	 */
	Settings apiSettings;

	/**
	 * 広告処理です。
	 */
	AdLogic adLogic = new AdLogic();

	/**
	 * ロケーションです。
	 */
	LocationLogic locationLogic;

	/**
	 * 前回測定時の幅です。
	 */
	private int widthSize;

	/**
	 * コンストラクタです。
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 * @param defStyle defスタイル
	 */
	public QuateVanLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * コンストラクタです。
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
	public QuateVanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタです。
	 * @param context コンテキスト
	 */
	public QuateVanLayout(Context context) {
		super(context);
	}

	/**
	 * Held weakly so this view does not keep the Activity alive; get() returns null once the
	 * Activity is gone.
	 */
	private WeakReference<Activity> activityRef;

	/**
	 * クライアントがActivityでの処理ができず、Viewとして初期化ができる関数です。
	 * 処理の順番として必ずこれを一番始めにします。
	 * @param activity Activity
	 */
	public void init(Activity activity) {
		// With no Activity, initialized stays false, so visibility changes and reload keep doing
		// nothing.
		if (activity == null) {
			MLog.e("Activityがnullのため初期化を中断します");
			return;
		}
		activityRef = new WeakReference<Activity>(activity);
		
		// 環境情報0
		EnvUtil.setEnv(activity);
		
		// SettingsUtil
		SettingsUtil.load(activity);
		
		// 変数などの用意1
		mad = QuateVanJs.getInstance(activity, maxHeight, maxWidth);

		// ScrollBarを消す2
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setFocusable(false);
		
		// webViewの起動3
		initWebView(activity);
		
		// init済みのフラグ4
		initialized  = true;
	}
	
	/**
	 * WebView初期化です。
	 * @param activity Activity
	 */
	void initWebView(Activity activity) {
		
		// This WebView is the view later handed to adLogic.loadAd and AdTask.
		wv = new WebView(activity);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setTag(TAG_WEBVIEW);
		wv.setFocusable(false);

		this.addView(wv);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is handled: a non-empty redirect URL is opened with an ACTION_VIEW
		// intent in a new task. Every path returns false, so the layout never takes the gesture
		// away from the WebView.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			MLog.d("Intercepted ACTION_DOWN event");
			String url =  mad.getRedirectUrl();
			if (StringUtil.isEmpty(url)){
				MLog.d("RedirectURL is empty.");
				return false;
			}

			MLog.d("RedirectURL is " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// Nothing is opened once the Activity is gone; a failure to start the intent is
				// caught and logged below.
				if(activityRef == null) return false;
				Activity activity = activityRef.get();
				if(activity != null) {
					activity.startActivity(intent);
				}else {
					return false;
				}
			} catch (Exception e) {
				MLog.w("Could not handle click to " + url, e);
			}
		}
		return false;
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 最大幅・最大高さを超える場合はAT_MOSTで制限する
		int mwMode;
		int mhMode;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// A maxWidth or maxHeight of 0 means no limit. A positive limit below the offered size
		// becomes an AT_MOST spec: with maxWidth 320 and 480 offered, children are measured
		// against at most 320, while widthSize keeps 480.
		if (maxWidth > 0 && maxWidth < widthSize) {
			mwMode = MeasureSpec.AT_MOST;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mwMode);
		}

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (maxHeight > 0 && maxHeight < heightSize) {
			mhMode = MeasureSpec.AT_MOST;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mhMode);
		}
		MLog.d("QuateVanLayout width=" + widthSize + " height=" + heightSize + " maxWidth=" + maxWidth + " maxHeight=" + maxHeight);

		// 幅が変更された場合に限りリロードする
		if (this.widthSize > 0 && this.widthSize != widthSize) {
			MLog.d("画面サイズが変更されたためリロードします");
			reload();
			this.widthSize = widthSize;
		}
		
		if (this.widthSize <= 0) {
			this.widthSize = widthSize;
		}
		
		// 設定したサイズで再測定
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (!initialized) {
			MLog.w("初期化されていません");
			return;
		}

		String stmp = visibility == View.VISIBLE ? "VISIBLE" : "NOT VISIBEL";
		MLog.d("onWindowVisibilityChanged :" + stmp);

		// Showing the window with settings missing runs SettingsApiTask, whose onPostExecute then
		// requests location and starts the schedule; with settings loaded, both steps happen here
		// at once.
		if (visibility != View.VISIBLE) {
			// cancel Schedule
			cancelSchedule();
			// remove location updates
			removeUpdate();
		} else {
			// settings api通信 (Network通信するためUIスレッドじゃないとこに持っていく)
			if (apiSettings == null || !apiSettings.isLoaded()) {
				SettingsApiTask task = new SettingsApiTask();
				task.execute(mad.spotId);
			} else {
				// request update location Manager from apiSettings.gpsFlag
				requestUpdate();
				// schedule
				startSchedule();
			}
		}
	}

	/**
	 * SettingApi task
	 */
	class SettingsApiTask extends AsyncTask<String,Integer,Void> {
		/**
		 * doInBackground fetches settings off the UI thread and copies the background color into
		 * mad; onPostExecute then runs on the UI thread.
		 */
		SettingsApiLogic logic = new SettingsApiLogic();
		@Override
		protected Void doInBackground(String... spotId) {
			if (apiSettings == null) {
				apiSettings = new Settings();
			}
			if (!apiSettings.isLoaded()) {
				apiSettings = logic.loadSettings(activityRef.get(), spotId[0]);
				mad.color = apiSettings.backgroundColor;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			requestUpdate();
			// Cancelling first clears isScheduled, so startSchedule does not return early and a
			// schedule built from older settings gives way to the loaded interval.
			cancelSchedule();
			startSchedule();
			return;
		}
	}

	/**
	 * キャンセルします。
	 */
	void cancelSchedule() {
		synchronized (isScheduled) {
			// The cancel itself is queued on the scheduler thread, while isScheduled is cleared at
			// once, so a following startSchedule can proceed immediately.
			if (!isScheduled) return;
			// The schedule of this moment: startSchedule may set a new one before this runs.
			final ScheduledFuture scheduled = future;
			scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					if (scheduled == null) {
						MLog.d("future is null.");
						return;
					}
					MLog.d("@@@ scheduler canceld.");
					scheduled.cancel(true);
				}
			}, 0, TimeUnit.SECONDS);
			isScheduled = false;
		}
	}

	/**
	 * スケジューラーを開始します。
	 */
	void startSchedule() {
		synchronized (isScheduled) {
			if (isScheduled) {
				MLog.d("@@@ already scheduled.");
				return;
			}
			// With no settings there is no interval, so the settings request is retried after 10
			// seconds and isScheduled stays false; that task's onPostExecute calls startSchedule
			// again.
			if (apiSettings == null || !apiSettings.isLoaded()) {
				Runnable settingsCmd = new Runnable() {
					@Override
					public void run() {
						SettingsApiTask task = new SettingsApiTask();
						task.execute(mad.spotId);
					}
				};
				scheduler.schedule(settingsCmd, 10, TimeUnit.SECONDS);
				return;
			}
	
			// apiSettings ready.
			final Runnable command = new Runnable() {
				@Override
				public void run() {
					try {
						// Each round reads the subscriber ID again and skips the round when it is
						// empty. Exceptions are caught because an uncaught one would stop a
						// fixed-rate schedule.
						String subscriberId = SubscriberIdUtil.get(activityRef.get());
						if (StringUtil.isEmpty(subscriberId)) {
							MLog.d("端末IDが取得できないため終了します");
							return;
						}
						mad.setSubscriberId(subscriberId);
						
						// request ad
						adLogic.loadAd(wv, mad);
					} catch (Exception e) {
						MLog.e("広告取得時にエラー");
						MLog.d(" stacktrace", e);
					}
				}
			};
	
			/*
			 * スケジュールタスクの作成・実行.
			 */
			int interval = apiSettings.rotationInterval;
			// A negative rotationInterval loads the ad once, right away. Otherwise, 60 for example
			// loads at 0, 60 and 120 seconds until the schedule is cancelled.
			if (interval < 0) {
				MLog.d("ad loaded only once.");
				future = scheduler.schedule(command, 0, TimeUnit.SECONDS);
			} else {
				MLog.d("ad loaded every " + interval + "sec.");
				future = scheduler.scheduleAtFixedRate(command, 0, interval, TimeUnit.SECONDS);
			}
			isScheduled = true;
			MLog.d("@@@ start schedule. interval=" + interval + "s");
		}
	}

	/**
	 * ロケーションをremoveします。
	 */
	void removeUpdate() {
		if(apiSettings != null && apiSettings.gpsFlag) {
			if (locationLogic != null) {
				locationLogic.removeUpdate();
			}
		}
	}
	
	/**
	 * ロケーションの更新を要求します。
	 */
	void requestUpdate() {
		// 明示的に位置情報を設定されている場合
		if ((mad != null) && (mad.haveLocation())) {
			// A location set on mad takes precedence, so GPS is not started. A LocationLogic is
			// created on first use; one that has timed out is not asked again.
			return;
		}

		if(apiSettings != null && apiSettings.gpsFlag) {
			if (locationLogic == null) {
				locationLogic = new LocationLogic(this);
			} else if (locationLogic.beTimeout) {
				return;
			}
			Activity activity = activityRef.get();
			if(activity != null){
				locationLogic.requestUpdate(activity);
			}
		}
	}


	/**
	 * 外部からのリロードを行うことができる
	 */
	public void reload() {
		// Loads one ad now through AdTask, outside the rotation schedule, which is left untouched.
		if (!initialized) {
			MLog.w("初期化されていません");
			return;
		}
		if (apiSettings == null || !apiSettings.isLoaded()){
			MLog.d("設定情報が取得できていないため終了します");
			return;
		}
		String subscriberId = SubscriberIdUtil.get(activityRef.get());
		if (StringUtil.isEmpty(subscriberId)) {
			MLog.d("端末IDが取得できないため終了します");
			return;
		}
		mad.setSubscriberId(subscriberId);
		AdTask task = new AdTask(wv);
		task.execute(mad);
	}
}
