/*
 * Shows rotating banner ads inside a RelativeLayout. On attach, a background thread repeatedly
 * gets an ad description from the ad server, or a canned one in test mode, and parses its
 * key/value pairs. It draws an image, text or icon banner into a Bitmap and posts it to the
 * handler's thread, where a two-child ViewFlipper fades to it. Settings come from manifest
 * meta-data in _init and can be overridden by setParam; a detach ends the thread through the
 * shared isRunning and thread fields. Each round reports success or failure to the AdListener,
 * then waits adInterval seconds.
 */
package com.bribefen.adsta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.quatevan.smartphone.sdk.QuateVanLayout;

/** 広告用のビュー */
public class AdView extends RelativeLayout {

  /** デバッグ出力フラグ */
  private boolean debug = false;
  /** テストモードフラグ */
  private boolean testMode = false;

  /** ログ用のTAG */
  private static final String LOG_TAG = "adsta";
  /** テキスト広告の表示背景 */
  private static final String TEXT_BANNER_URL = "http://adserver.example/htdocs/image/txt_bg.gif";
  /** ユーザーエージェントの書式 */
  private static final String JSON_UA = "Android_app_%s_%d";
  /** アクセスするURL */
  private static final String JSON_URL = "http://adserver.example/s/l/?id=%s&ua=%s&url=%s&ip=%s&enc=utf8&slot=%s&uid=%s";
  /** コネクションタイムアウト : 7秒 */
  private static final int CONN_TIMEOUT = 7000;
  /** 読み込みタイムアウト : 10秒 */
  private static final int READ_TIMEOUT = 10000;

  /**
   * Read by isConnected on the worker thread; it stays null if _init fails early, and then every
   * round counts as offline.
   */
  private ConnectivityManager cm;
  private ViewFlipper adFlipper;
  private Handler mHandler;

  /** テキスト用背景画像のキャッシュ */
  private Bitmap bmp;
  /** テキスト広告用 */
  private Paint text;

  /** 半透明設定値 */
  private int alpha = 255;
  /** 広告更新間隔（秒） */
  private int adInterval = 30;
  /** メディアID */
  private String mediaId = "test";
  /** スロットID */
  private String slotId = "1";
  /** UID */
  private String uid = "test";
  /** MCCMNC */
  private String mccmnc = "test";
  /** 広告のリンク先 */
  private String link_url = "";
  /** IPアドレス */
  private String ipAddress = "";

  /** リサイクル用バッファ(2個まで) */
  private Bitmap[] recycle = new Bitmap[2];

  /**
   * Stays "Android_app" if building the model-based string in _init throws.
   */
  private String json_ua = "Android_app";

  private AdListener adListener = null;

  /** Microadのレイアウト */
  private QuateVanLayout ma;

  /**
   * All three constructors run _init, so every instance builds the flipper and its two ImageViews
   * before it is attached.
   */
  public AdView(Context context) {
    super(context);
    _init(context);
  }

  public AdView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    _init(context);
  }

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
    _init(context);
  }

  /** 追加パラメータ設定 */
  public void setParam(String mediaId, String slotid, boolean debug) {
    // Overrides the manifest values; the worker thread reads these fields on every round, so a
    // change applies from the next request.
    this.mediaId = mediaId;
    this.slotId = slotid;
    this.debug = debug;
  }

  /**
   * Reads each setting from the application's meta-data, keeping the field default when a key is
   * missing. It then builds the request identifiers and creates the flipper with its two
   * placeholder ImageViews.
   */
  private void _init(Context context){
    try{
      cm = (ConnectivityManager)getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

      ApplicationInfo info =
          context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

      // Each read has its own try, so a missing key or null metaData (which makes the call throw)
      // skips only that setting.
      try{
        mediaId = info.metaData.getString("ADSTA_MEDIA_ID");
      } catch(Exception e){ }
      if(mediaId == null){
        mediaId = "test";
      }

      try{
        // Stored as text because it is formatted into the request URL, e.g. a missing key gives
        // the default "1".
        slotId = info.metaData.getInt("ADSTA_SLOT_ID", 1)+"";
      } catch(Exception e){ }
      try{
        alpha = info.metaData.getInt("ADSTA_IMAGE_ALPHA", 255);
      } catch(Exception e){ }
      // Values below 128 fall back to fully opaque, e.g. 100 becomes 255.
      if(alpha < 128){
        alpha = 255;
      }
      try{
        debug = info.metaData.getInt("ADSTA_DEBUG_OUTPUT", 0) != 0;
      } catch(Exception e){ }
      try{
        testMode = info.metaData.getInt("ADSTA_TEST_MODE", 0) != 0;
      } catch(Exception e){ }

      Configuration cfg = this.getContext().getResources().getConfiguration();
      // Pads to three and two digits, e.g. mcc 440 and mnc 10 give "44010".
      mccmnc = String.format("%03d%02d", cfg.mcc, cfg.mnc);
    } catch(Exception e){ }

    try{
      uid = Installation.id(context);
      // With model "Pixel 7" and SDK 33 this gives "Android_app_Pixel+7_33", since URLEncoder
      // turns spaces into '+'.
      json_ua = String.format(JSON_UA, URLEncoder.encode(Build.MODEL, "UTF-8"), Build.VERSION.SDK_INT);
      ipAddress = getIPAddress();
    } catch(Exception e){ }

    // ピクセル変換
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    // Uses the shorter side so the banner height is the same in portrait and landscape.
    int width = Math.min(disp.getWidth(), disp.getHeight());
    // Keeps the 320x48 banner ratio, e.g. a 720-pixel width gives a minimum height of 108.
    int height = (int)(48L * width / 320);

    // Bound to the thread that constructs the view; the worker thread posts every view change and
    // listener call through it.
    mHandler = new Handler();

    // ViewFlipper作成
    adFlipper = new ViewFlipper(context);
    addView(adFlipper, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    adFlipper.setInAnimation(context, android.R.anim.fade_in);
    adFlipper.setOutAnimation(context, android.R.anim.fade_out);

    // 用意しておくImageView
    Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
    ImageView iv = new ImageView(context);
    iv.setImageBitmap(b);
    iv.setScaleType(ScaleType.FIT_CENTER);
    iv.setAlpha(alpha);
    iv.setMinimumHeight(height);
    adFlipper.addView(iv, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // recycle[i] always holds the bitmap shown by flipper child i, so the worker's post can free
    // the old one when it replaces it. These 1x1 placeholders are the first to be recycled.
    recycle[0] = b;

    b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
    iv = new ImageView(context);
    iv.setImageBitmap(b);
    iv.setScaleType(ScaleType.FIT_CENTER);
    iv.setAlpha(alpha);
    iv.setMinimumHeight(height);
    adFlipper.addView(iv, 1, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    recycle[1] = b;

    // テキスト用
    text = new Paint();
    text.setColor(Color.WHITE);
    text.setAntiAlias(true);
    text.setTextSize(15.0f);

  }

  /**
   * A new thread is started on every attach; the earlier thread exits on its own because it no
   * longer equals the thread field.
   */
  private void startTimers() {
    isRunning = true;
    thread = new Thread(rotateAdsTask);
    thread.start();
  }

  /**
   * Clearing thread as well as isRunning makes the old worker stop, even if a later attach sets
   * isRunning back to true.
   */
  private void stopTimers() {
    if(thread != null){
      isRunning = false;
      thread = null;
    }
  }

  /**
   * Downloads the shared text background only once per view. It retries on the next text or icon
   * ad if the first load returned null.
   */
  private void getBackGround(){
    if(bmp == null){
      bmp = loadImageFromUrl(TEXT_BANNER_URL);
    }
  }

  /**
   * URLから画像を取得
   * @param url URL
   * @return URLから読み込んだバイナリ、もしくはNull
   */
  private Bitmap loadImageFromUrl(String url){
    // A cache hit returns the shared cached Bitmap itself, so callers copy it before handing it to
    // the flipper, whose old bitmaps get recycled.
    try{
      // 画像キャッシュの確認
      if(imageCache.containsKey(url)){
        debug("use cache:"+url);
        return imageCache.get(url);
      }

      // タイムアウトが設定された状態で画像をロード
      URL url_value = new URL(url);
      URLConnection conn = url_value.openConnection();
      conn.setConnectTimeout(CONN_TIMEOUT);
      conn.setReadTimeout(READ_TIMEOUT);
      InputStream in = conn.getInputStream();
      Bitmap b = BitmapFactory.decodeStream(in);
      in.close();
      // キャッシュを刷新
      if(b != null){
        // Only decoded images are cached, so a failed decode is retried next time.
        imageCache.put(url, b);
        debug("set cache("+imageCache.size()+"):"+url);
      }
      return b;
    } catch(Exception e){
      debug(e);
    }
    return null;
  }

  /**
   * URLから文字列を取得
   * @param url URL
   * @return URLから読み込んだ文字列、もしくはNull
   */
  private String loadStringFromUrl(String url){
    // Joins the lines with "\n", e.g. a one-line body "{...}" comes back as "{...}\n". Any I/O or
    // timeout error gives null.
    try{
      // タイムアウトが設定された状態で広告リストをロード
      URL url_value = new URL(url);
      URLConnection conn = url_value.openConnection();
      conn.setConnectTimeout(CONN_TIMEOUT);
      conn.setReadTimeout(READ_TIMEOUT);
      BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      StringBuffer buf = new StringBuffer();
      String str;
      while((str = reader.readLine()) != null){
        buf.append(str).append("\n");
      }
      reader.close();
      return buf.toString();
    } catch(Exception e){
      debug(e);
    }
    return null;
  }

  /**
   * ネットワーク接続チェック
   * @return 接続できているかどうか（確認に失敗したときはtrueを返す)
   */
  private boolean isConnected(){
    try{
      // A missing ConnectivityManager or no active network counts as offline, so the round skips
      // the request and reports failure.
      if(cm == null){ return false; }
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if(ni == null){ return false; }
      return ni.isConnected();
    } catch(Exception e){
      return true;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startTimers();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopTimers();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consuming ACTION_DOWN is needed for the view to receive the matching ACTION_UP.
    if(event.getAction() == MotionEvent.ACTION_DOWN){
      return true;
    }
    if(event.getAction() == MotionEvent.ACTION_UP){
      try{
        // Appends the install id to the link of the last displayed ad. Before any ad is shown,
        // link_url is empty and the URL is just "?uid=...".
        String url = String.format("%s?uid=%s", link_url, uid);
        debug("click:"+url);
        Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        // If starting the activity throws, the event falls through to the superclass handler.
        getContext().startActivity(i);
        return true;
      } catch(Exception e){
      }
    }
    return super.onTouchEvent(event);
  }

  /**
   * Both fields are volatile because the UI thread writes them in start/stopTimers while the
   * worker polls them.
   */
  private volatile boolean isRunning = false;
  private volatile Thread thread;

  private Runnable rotateAdsTask = new Runnable(){

    @Override
    public void run() {
      // A thread that a detach stopped stays stopped, even when the view is attached again.
      final Thread self = Thread.currentThread();
      // Each round requests one ad, renders it, posts it to the UI, notifies the listener, then
      // sleeps. A round with no network or no usable ad still notifies and sleeps.
      while(isRunning && thread == self){
        Bitmap b = null;
        boolean result = false;

        if(isConnected()){

          try{
            // A parse failure leaves adType at 0, which falls to the default case, leaves b null
            // and ends in onFailed.
            int adType = 0;
            int adExType = 0;
            String image_url = "";
            String link_url = "";
            String fulltext = "";
            String adex_id = "";

            try{
              String url = String.format(JSON_URL, mediaId, json_ua, mccmnc, URLEncoder.encode(ipAddress, "UTF-8"), slotId, uid);
              String resp;
              if(testMode){
                String[] json_test = {
                  "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.adserver.example/\", \"text\": \"[TEST]ここに広告が表示されます\"}",
                  "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.adserver.example/\", \"text\": \"[TEST]クリックするとブラウザーが\n開きます\"}",
                  "{\"type\": 6, \"adex_type\": 1, \"adex_tag\": \"<script type='text/javascript' charset='utf-8' src='http://cache.ssend.quatevan.jp/js/fixed_position.js'></script><div class='quatevan_fixed tagid_YOUR_TAG_ID microadseq_1'></div>\", \"adex_id\": \"YOUR_ADEX_ID\"}",
                };
                // idx advances on every test round, so the three samples cycle 0, 1, 2, 0, ...
                resp = json_test[(idx++) % json_test.length];
              } else {
                resp = loadStringFromUrl(url);
                // The view may have been detached during the blocking download; returning here
                // avoids posting to a detached view.
                if(!isRunning || thread != self){ return; }
              }
              debug(url);
              debug(resp);

              // 「キー: 値」の組に分けて簡易的に解析する
              String[] w = resp.split(", \"", 10);
              for(String s : w){
                String x = s.replaceAll("[{}\"]", "");
                x = x.trim();
                int p = x.indexOf(':');
                // Skips the colon and the single space after it, e.g. "type: 2" has p = 4, and
                // substring(6) gives "2".
                String y = ++p < x.length() ? x.substring(++p) : "";
                debug(y);
                // Checked with startsWith, so "adex_type" must be tested after "type"; a key
                // starting with "type" would also match the first branch.
                if(x.startsWith("type")){
                  adType = Integer.parseInt(y);
                } else if(x.startsWith("image_url")){
                  image_url = y;
                } else if(x.startsWith("link_url")){
                  link_url = y;
                } else if(x.startsWith("text")){
                  fulltext = jsonUnescape(y);
                } else if(x.startsWith("adex_type")){
                  adExType = Integer.parseInt(y);
                } else if(x.startsWith("adex_id")){
                  adex_id = y;
                }
              }
              debug( String.format("type=[%d], image_url=[%s], link_url=[%s], fulltext=[%s], extype=[%d], exid=[%s]",
                         adType, image_url, link_url, fulltext, adExType, adex_id) );
            } catch(Exception e){
              debug("JSON parse error!!");
              debug(e);
            }

            switch(adType){
              case 1: // 画像広告
              {
                Bitmap t = loadImageFromUrl(image_url);
                if(t != null){
                  // The copy is mutable and separate from the cached bitmap, so recycling it later
                  // does not destroy the cache entry.
                  b = t.copy(Bitmap.Config.ARGB_8888, true);
                }
                break;
              }

              case 2: // テキスト広告
                getBackGround();
                if(bmp != null){
                  b = bmp.copy(Bitmap.Config.ARGB_8888, true);
                  if(b != null){
                    Canvas c = new Canvas(b);
                    String[] t = fulltext.split("\n");
                    // With one line the text is moved 12 pixels lower; with two lines the second
                    // baseline sits 17 pixels below the first. Text starts at x = 24, right of the
                    // background's left edge.
                    c.drawText(t[0], 24, -text.getFontMetrics().ascent+(t.length>1?0:12), text);
                    if(t.length > 1){
                      c.drawText(t[1], 24, 17-text.getFontMetrics().ascent, text);
                    }
                  }
                }
                break;

              case 5: // icon
                getBackGround();
                if(bmp != null){
                  b = bmp.copy(Bitmap.Config.ARGB_8888, true);
                  // The icon is drawn at (4, 4) and the text starts at x = 48 to clear it. If
                  // either bitmap is missing, b is reset to null and the round counts as a
                  // failure.
                  Bitmap b2 = loadImageFromUrl(image_url);
                  if(b2 != null && b != null){
                    Canvas c = new Canvas(b);
                    c.drawBitmap(b2, 4, 4, null);
                    String[] t = fulltext.split("\n");
                    c.drawText(t[0], 48, -text.getFontMetrics().ascent+(t.length>1?0:12), text);
                    if(t.length > 1){
                      c.drawText(t[1], 48, 17-text.getFontMetrics().ascent, text);
                    }
                  } else {
                    b = null;
                  }
                }
                break;

              case 6: // SSP広告（広告交換）
                switch(adExType){
                  case 1: // quatevan
                    Log.e("AdEX", adex_id);
                    if(ma != null){
                      // Only passes adex_id on to the ma layout; showing it happens after the
                      // running check below.
                      ma.mad.spotId = adex_id;
                    }
                    break;
                }
                break;

              default:
                break;
            }
            // Checked again after the image downloads, so a detach during loading posts nothing.
            if(!isRunning || thread != self){ return; }

            if(adType == 6){
              switch(adExType){
                case 1: // quatevan
                  // If init was never called, ma is null and this only hides the flipper.
                  mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                      if(ma != null){
                        ma.setVisibility(View.VISIBLE);
                      }
                      adFlipper.setVisibility(View.GONE);
                    }
                  });
                  // Only adExType 1 counts as received; any other exchange type leaves result
                  // false.
                  result = true;
                  break;
              }

            } else {

              final Bitmap bb = b;
              if(b != null){
                // Updated on the worker thread just before posting, so a click can open the new
                // link slightly before the new image is shown.
                AdView.this.link_url = link_url;
                mHandler.post(new Runnable(){
                  @Override
                  public void run() {
                    if(ma != null){
                      ma.setVisibility(View.GONE);
                    }
                    // Picks the hidden child, e.g. while child 0 is displayed pos is 1, so the new
                    // ad fades in over the current one.
                    int pos = 1 - adFlipper.getDisplayedChild();

                    // 画像を設定
                    ImageView iv = (ImageView)adFlipper.getChildAt(pos);
                    iv.setImageBitmap(bb);
                    // 不要になった古いバッファをリサイクル
                    recycle[pos].recycle();
                    recycle[pos] = bb;
                    adFlipper.showNext();
                    adFlipper.setVisibility(View.VISIBLE);
                  }
                });
                result = true;
              }
            }

          } catch(OutOfMemoryError e){
            // メモリ不足の場合は今回の広告を諦める
          }

        } else {
          debug("inactive network!!");
        }
        // No listener call once the view is detached or replaced by a newer thread.
        if(!isRunning || thread != self){ return; }

        // 広告の受信結果を通知する
        if(adListener != null){
          if(result){
            mHandler.post(new Runnable(){
              @Override
              public void run() {
                if(adListener != null){
                  adListener.onReceived();
                }
              }
            });
          } else {
            mHandler.post(new Runnable(){
              @Override
              public void run() {
                if(adListener != null){
                  adListener.onFailed();
                }
              }
            });
          }
        }

        // adIntervalの時間だけ待機
        for(int i = 0; i < adInterval && isRunning && thread == self; i++){
          try { Thread.sleep(1000); } catch(Exception e){ }
        }
      }

    }
  };

  /**
   * JSONの文字列をアンエスケープする
   * @param str アンエスケープする文字列
   * @return アンエスケープされた文字列
   */
  private String jsonUnescape(String str){
    // Turns \n into a newline, which the text renderer splits on, and \" and \\ into their plain
    // characters. \b, \f, \r and \t are dropped.
    String r = str;
    r = r.replaceAll("\\\\b", "");
    r = r.replaceAll("\\\\f", "");
    r = r.replaceAll("\\\\n", "\n");
    r = r.replaceAll("\\\\r", "");
    r = r.replaceAll("\\\\t", "");
    r = r.replaceAll("\\\\\"", "\"");
    r = r.replaceAll("\\\\\\\\", "\\\\");
    return r;
  }

  /**
   * IPアドレスを取得する
   * @return ローカルIPアドレス
   */
  private String getIPAddress(){
    try{
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while(interfaces.hasMoreElements()){
        NetworkInterface network = interfaces.nextElement();
        Enumeration<InetAddress> addresses = network.getInetAddresses();
        while(addresses.hasMoreElements()){
          InetAddress inetAddress = addresses.nextElement();
          String address = inetAddress.getHostAddress();
          if(inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()){
            continue;
          }
          return address;
        }
      }
    } catch(Exception e){
      debug(e);
    }
    return "127.0.0.1";
  }

  /**
   * 画像用のキャッシュ
   */
  private static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new ImageCacheHash());

  /**
   * 画像用キャッシュ本体
   */
  private static class ImageCacheHash extends LinkedHashMap<String, Bitmap> {
    private static final long serialVersionUID = 5496763123086476981L;
    private static final int MAX_ENTRIES = 20;
    ImageCacheHash(){
      // The true flag orders entries by access, so get moves an entry to the newest end and the
      // least recently used image is evicted first.
      super(MAX_ENTRIES, 0.75f, true);
    }
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest){
      // Evicts one entry after an insert takes the map past 20, e.g. the 21st distinct URL evicts
      // the oldest.
      if(size() > MAX_ENTRIES){
        return true;
      }
      return false;
    }
  }

  /**
   * Only used to cycle the test-mode samples.
   */
  private int idx = 0;

  private void debug(String str){
    if(debug && str != null){
      Log.d(LOG_TAG, str);
    }
  }

  private void debug(Throwable ex){
    if(debug && ex != null){
      ex.printStackTrace();
    }
  }

  /** 広告受信状態のリスナーを設定 */
  public void setListener(AdListener listener){
    adListener = listener;
  }

  /** Microadの初期化をする */
  public void init(Activity activity){
    // Runs once per view; later calls do nothing, even if creating the layout threw.
    if(ma == null){
      try{
        ma = new QuateVanLayout(activity);
        ma.setVisibility(View.GONE);
        // Adds the layout at index 0, ahead of the flipper, hidden until a type 6 ad makes it
        // visible.
        addView(ma, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ma.init(activity);
      } catch(Exception e){
        e.printStackTrace();
      }
    }
  }

}
