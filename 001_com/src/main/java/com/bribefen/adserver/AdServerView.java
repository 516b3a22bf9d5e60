/*
 * Shows a rotating banner ad. A background thread fetches one ad description from the ad server
 * per cycle, builds a bitmap from it, and posts it to the main thread, where a two-child
 * ViewFlipper fades from the shown ImageView to the hidden one. Attaching the view to a window
 * starts that thread, and detaching stops it. Settings come from the app's manifest metadata in
 * the constructors and may be overridden by setParam. Image ads are downloaded as they are, text
 * ads are drawn onto a shared background image, and both pass through a static cache of decoded
 * bitmaps; a tap opens the current ad's link, and an optional listener hears after every cycle
 * whether an ad was shown.
 */
package com.bribefen.adserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bribefen.adsta.Installation;

public class AdServerView extends RelativeLayout {

    /**
     * Turns on debug() logging; set from the ADSERVER_DEBUG_OUTPUT metadata and replaceable by
     * setParam.
     */
    private boolean debug = false;
    /**
     * When set, the request thread skips the network and cycles through two built-in text ads.
     */
    private boolean testMode = false;

    private static final String LOG_TAG = "adserver";

    private static final String TEXT_BANNER_URL = "http://ad-stir.com/images/sdkimg/txt_bg_2.gif";

    private static final String JSON_UA = "Android_app_%s_%d";
    private static final String JSON_URL = "http://dist.ad-stir.com/ad?app_id=%s&uid=%s&ip=%s&enc=utf8&ua=%s";
    // 接続タイムアウト[msec]
    private static final int CONN_TIMEOUT = 7000;
    // 読み取りタイムアウト[msec]
    private static final int READ_TIMEOUT = 10000;

    // 広告表示間隔(sec)
    private int adInterval = 30;

    /**
     * Stays "test" when the manifest gives no ADSERVER_APP_ID; it is sent as app_id in every
     * request.
     */
    private String mediaId = "test";
    private String uid = "test";
    /**
     * Appended to the request as ad_spot_no only when not null.
     */
    private Integer spotNo = null;
    /**
     * Link of the ad last handed to the flipper; the request thread writes it and a tap reads it.
     */
    private String link_url = "";
    private String ipAddress = "";

    /**
     * Text-ad background, fetched with the first text ad and then kept for the life of this view;
     * it is only ever copied, never drawn on directly.
     */
    private Bitmap bmp;
    /**
     * Holds the bitmap each flipper child currently shows, indexed by child, so the one being
     * replaced can be recycled; it starts as the two 1x1 placeholders made in _init.
     */
    private Bitmap[] recycle = new Bitmap[2];

    // User Agent query parameter value
    private String json_ua = "Android_app";

    // Handler
    private Handler mHandler;
    /**
     * Holds exactly two ImageViews; a new ad always goes into the one not being displayed.
     */
    private ViewFlipper adFlipper;

    // 描画設定
    private Paint text;
    // 画像を半透明にする ex. 128
    private int alpha = 255;

    /**
     * Stays null if the lookup failed, which makes isConnected report no network.
     */
    private ConnectivityManager cm;

    public AdServerView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // 初期化処理
        _init(context);
    }

    public AdServerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // 初期化処理
        _init(context);
    }

    public AdServerView(final Context context) {
        super(context);
        // 初期化処理
        _init(context);
    }

    public void init(final Activity activity) {
    }

    /**
     * Replaces the id, spot and debug flag taken from metadata. The request thread reads these
     * fields anew on each cycle, so a change takes effect at the next request.
     */
    public void setParam(final String mediaId, final Integer spotNo,
            boolean debugFlag) {
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        this.debug = debugFlag;
    }

    /**
     * Runs from every constructor, on the thread that builds the view, and the Handler created
     * below is bound to that thread. Any failure while reading metadata leaves the field defaults
     * in place.
     */
    private void _init(final Context context) {
        try {
            this.cm = (ConnectivityManager) this.getContext()
                    .getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the package lookup fails, control jumps to the outer catch and every metadata
            // read below is skipped.
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            try {
                // get() gives an id declared as a number or as text; an absent one throws.
                mediaId = ai.metaData.get("ADSERVER_APP_ID").toString();
            } catch (Exception e) {
                // Reached when the key is absent; getString then yields null, which is handled
                // just below.
                mediaId = ai.metaData.getString("ADSERVER_APP_ID");
            }
            if (mediaId == null) {
                mediaId = "test";
            }
            try {
                this.alpha = ai.metaData.getInt("ADSERVER_IMAGE_ALPHA", 255);
            } catch (Exception e) {
            }
            // Values below 128 are treated as unset: 100 becomes 255, while 200 is kept.
            if (this.alpha < 128) {
                this.alpha = 255;
            }
            try {
                this.debug = ai.metaData.getInt("ADSERVER_DEBUG_OUTPUT", 0) != 0;
            } catch (Exception e) {
            }
            try {
                this.testMode = ai.metaData.getInt("ADSERVER_TEST_MODE", 0) != 0;
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        // 端末IDの取得
        try {
            // These three steps share one catch, so an exception in one leaves the later ones
            // unrun and their fields at their defaults.
            uid = Installation.id(context);
            // The model is URL-encoded so it fits in the query; model "AB 1" on SDK 30 yields
            // "Android_app_AB+1_30".
            json_ua = String.format(JSON_UA,
                    URLEncoder.encode(android.os.Build.MODEL, "UTF-8"),
                    android.os.Build.VERSION.SDK_INT);
            ipAddress = getIPAddress();
        } catch (Exception e) {
        }
        // 画面サイズを測定(デバイスサイズが縦横で入れ替わっても対応できるようにサイズの小さい方を採用)
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        final int width = Math.min(disp.getWidth(), disp.getHeight());
        // Banner height keeps a 320:50 ratio to the shorter screen side. For example, a 720x1280
        // screen gives width 720 and height 112 (36000/320, truncated).
        final int height = (int) (50L * width / 320L);
        // ハンドラ初期化
        this.mHandler = new Handler();
        {
            // Added at index 0, so it sits beneath any children added later.
            adFlipper = new ViewFlipper(context);
            addView(adFlipper, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adFlipper.setInAnimation(context,
                    android.R.anim.fade_in);
            adFlipper.setOutAnimation(context,
                    android.R.anim.fade_out);
            {
                // A 1x1 placeholder gives each child a bitmap that the first swap can recycle. The
                // minimum height keeps the banner area reserved before any ad arrives.
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                ImageView iv = new ImageView(context);
                iv.setImageBitmap(b);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setAlpha(alpha);
                iv.setMinimumHeight(height);
                adFlipper.addView(iv, 0, new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                recycle[0] = b;
            }
            {
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                ImageView iv = new ImageView(context);
                iv.setImageBitmap(b);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setAlpha(alpha);
                iv.setMinimumHeight(height);
                adFlipper.addView(iv, 1, new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                recycle[1] = b;
            }
        }
        // 文字表示設定
        text = new Paint();
        text.setColor(Color.WHITE);
        text.setAntiAlias(true);
        // The text-ad baselines further down are computed from this paint's ascent.
        text.setTextSize(15);
    }

    private void startTimers() {
        // Each attach starts a fresh thread and stores it in thread. An older thread that is still
        // running sees the mismatch and exits.
        isRunning = true;
        thread = new Thread(rotateAdsTask);
        thread.start();
    }

    private void stopTimers() {
        if (thread != null) {
            // The thread is not interrupted. It notices the flag at its next check: within about a
            // second while sleeping, or once a blocking download returns.
            isRunning = false;
            thread = null;
        }
    }

    private void getBackGround() {
        // Fetched once per view; a failed fetch leaves bmp null, so the next text ad retries it.
        if (bmp == null) {
            bmp = loadImageFromUrl(TEXT_BANNER_URL);
        }
    }

    private Bitmap loadImageFromUrl(final String url) {
        debug("loadImageFromUrl: " + url);
        try {
            {
                // The cache is static and shared by all instances, so the same URL is downloaded
                // only once until it is evicted.
                if (imageCache.containsKey(url)) {
                    debug("use cache:" + url);
                    return imageCache.get(url);
                }
            }
            URL url_value = new URL(url);
            URLConnection conn = url_value.openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            InputStream in = conn.getInputStream();
            // A null decode is returned but not cached, so an undecodable image is fetched again
            // the next time.
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            if (b != null) {
                imageCache.put(url, b);
                debug("set cache(" + imageCache.size() + "):" + url);
            }
            return b;
        } catch (Exception e) {
            debug(e);
            return null;
        }
    }

    /**
     * Returns the whole body with a newline after each line, or null on any failure. The request
     * loop treats null as a parse failure.
     */
    private String loadStringFromUrl(final String url) {
        try {
            URL url_value = new URL(url);
            URLConnection conn = url_value.openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            StringBuffer buf = new StringBuffer();
            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
            reader.close();
            return buf.toString();
        } catch (Exception e) {
            debug(e);
            return null;
        }
    }

    /*
     * ネットワークの接続状態確認
     */
    private boolean isConnected() {
        try {
            // Without a manager, no request is made this cycle.
            if (cm == null) {
                return false;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) {
                return false;
            }
            return ni.isConnected();
        } catch (Exception e) {
            // An error while asking counts as connected, so the cycle still tries a request.
            return true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ties the request thread's lifetime to window attachment.
        startTimers();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimers();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Consuming the down event is what makes this view receive the matching up event.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            try {
                // Builds the ad's link with the install id appended. Before any ad is shown,
                // link_url is empty and the URL is just the query. Any exception is printed, and
                // the event then falls through to the superclass.
                String url = String.format("%s?uid=%s", link_url, uid);
                debug("click:" + url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(i);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(event);
    }

    /*
     * 広告表示スレッド
     */
    private volatile boolean isRunning = false;
    private volatile Thread thread;
    /**
     * Each cycle checks the network, then fetches and parses one ad and builds its bitmap. It
     * posts the bitmap, notifies the listener, and waits adInterval seconds before the next cycle.
     */
    private Runnable rotateAdsTask = new Runnable() {
        @Override
        public void run() {
            // A thread that a detach stopped stays stopped, even when the view is attached again.
            final Thread self = Thread.currentThread();
            while (isRunning && thread == self) {
                Bitmap b = null;
                boolean result = false;
                if (isConnected()) {
                    try {
                        int adType = 0; // ad type
                        String image_url = ""; // bitmap url
                        String link_url_ = "";
                        String fulltext = ""; // ad text
                        try {
                            // リクエストURLを生成
                            StringBuilder urlSb = new StringBuilder(String
                                    .format(JSON_URL, mediaId, uid, ipAddress,
                                            json_ua));
                            // Omitted when no spot number was given through setParam.
                            if (spotNo != null) {
                                urlSb.append("&ad_spot_no=").append(spotNo);
                            }
                            String url = urlSb.toString();
                            String resp;
                            if (testMode) {
                                String[] json_test = {
                                        "{\"type\": 2, "
                                                + "\"image_url\": \"\", "
                                                + "\"link_url\": \"http://admin.adsta.jp/\", "
                                                + "\"text\": \"[TEST]\"}",
                                        "{\"type\": 2, "
                                                + "\"image_url\": \"\", "
                                                + "\"link_url\": \"http://admin.adsta.jp/\", "
                                                + "\"text\": \"[TEST]原稿です\"}" };
                                // idx alternates the two canned ads: 0 picks the first, 1 the
                                // second, 2 the first again.
                                resp = json_test[(idx++) % json_test.length];
                            } else {
                            	Log.i("AdServer","requestURL = "+url);
                                resp = loadStringFromUrl(url);
                                // Re-checked after the blocking download, so a thread stopped in
                                // the meantime posts nothing.
                                if (!isRunning || thread != self) {
                                    return;
                                }
                            }
                            debug(url);
                            debug(resp);
                            // Parses by splitting on comma-quote, into at most 10 pieces. From
                            // {"type": 2, "image_url": "", ...} a piece reads "type": 2; stripping
                            // braces and quotes leaves type: 2, and the value starts two
                            // characters after the colon, giving "2". A null response throws here
                            // and lands in the catch, leaving adType at 0.
                            String[] w = resp.split(", \"", 10);
                            for (String s : w) {
                                String x = s.replaceAll("[{}\"]", "");
                                x = x.trim();
                                int p = x.indexOf(':');
                                p++; // skip :
                                p++; // skip space
                                String y = (p < x.length()) ? x.substring(p)
                                        : "";
                                debug(y);
                                if (x.startsWith("type")) {
                                    adType = Integer.parseInt(y);
                                } else if (x.startsWith("image_url")) {
                                    image_url = y;
                                } else if (x.startsWith("link_url")) {
                                    link_url_ = y;
                                } else if (x.startsWith("text")) {
                                    fulltext = jsonUnescape(y);
                                }
                            }
                            debug(String
                                    .format("type=[%d], image_url=[%s], "
                                            + "link_url=[%s], fulltext=[%s]",
                                            adType, image_url, link_url_,
                                            fulltext));
                        } catch (Exception e) {
                            debug("JSON parse error!!");
                            debug(e);
                        }
                        // Type 1 is a full image ad and type 2 a text ad on the shared background.
                        // Any other value, including 0 after a parse error, builds no bitmap, and
                        // the cycle counts as failed.
                        switch (adType) {
                        // 画像広告
                        case 1: {
                            Bitmap t = loadImageFromUrl(image_url);
                            if (t != null) {
                                // Copied so the flipper owns its own bitmap. The copy is recycled
                                // on a later swap while the cached original stays usable.
                                b = t.copy(Bitmap.Config.ARGB_8888, true);
                            }
                        }
                            break;
                        // テキスト広告
                        case 2: {
                            getBackGround();
                            if (bmp != null) {
                                // Drawing happens on a mutable copy, so the kept background stays
                                // blank for the next text ad.
                                b = bmp.copy(Bitmap.Config.ARGB_8888, true);
                                if (b != null) {
                                    Bitmap b2 = null;
                                    if (image_url != null
                                            && image_url.compareTo("") != 0) {
                                        b2 = loadImageFromUrl(image_url);
                                    }
                                    Canvas c = new Canvas(b);
                                    if (b2 != null) {
                                        // The optional icon is drawn 4 px in from the top-left
                                        // corner; text starts at x=48.
                                        c.drawBitmap(b2, 4f, 4f, null);
                                    }
                                    // Only the first two lines are drawn. Empty text splits into
                                    // one empty string, so t[0] always exists. A single line sits
                                    // 12 px below the top baseline; with two lines, the first sits
                                    // on the top baseline and the second 17 px below it.
                                    String[] t = fulltext.split("\n");
                                    c.drawText(t[0], 48f, -text
                                            .getFontMetrics().ascent
                                            + ((t.length > 1) ? 0 : 12), text);
                                    if (t.length > 1) {
                                        c.drawText(t[1], 48f,
                                                -text.getFontMetrics().ascent
                                                        + 17, text);
                                    }
                                }
                            }
                        }
                            break;
                        default:
                            break;
                        }
                        if (!isRunning || thread != self) {
                            return;
                        }
                        if (b != null) {
                            final Bitmap bb = b;
                            // Set here on the request thread, before the post runs, so a tap in
                            // between already opens the new link.
                            link_url = link_url_;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 次のImageView に画像をセットして表示
                                    int pos = 1 - adFlipper.getDisplayedChild();
                                    // With two children, 1 minus the shown index is the hidden
                                    // one: shown 0 gives 1, and shown 1 gives 0.
                                    ImageView iv = (ImageView) adFlipper
                                            .getChildAt(pos);
                                    iv.setImageBitmap(bb);
                                    // The bitmap leaving that child is recycled only after the new
                                    // one has replaced it in the ImageView.
                                    recycle[pos].recycle();
                                    recycle[pos] = bb;
                                    adFlipper.showNext();
                                    adFlipper.setVisibility(View.VISIBLE);
                                }
                            });
                            result = true;
                        }
                        Log.i("AdServerView", "AdServerResult = " + result);
                    } catch (OutOfMemoryError e) {
                    }
                } else {
                    debug("inactive network!!");
                }
                if (!isRunning || thread != self) {
                    return;
                }
                // One callback per cycle, posted to the main thread. result is false when the
                // network was down, when parsing or drawing failed, or when memory ran out.
                if (adListener != null) {
                	Log.i("AdServerView", "adListener = " + adListener);
                    if (result) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because setListener may clear the listener before
                                // the post runs.
                                if (adListener != null) {
                                    adListener.onReceived();
                                }
                            }
                        });
                    } else {
                    	Log.i("AdServerView", "adListener Faile");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (adListener != null) {
                                	Log.i("AdServerView", "adListner = Failed");
                                    adListener.onFailed();
                                }
                            }
                        });
                    }
                }
                // Waits in 1-second steps rather than one long sleep, so a stop is noticed within
                // a second; an adInterval of 30 gives up to 30 checks.
                for (int i = 0; i < adInterval; i++) {
                    if (!isRunning || thread != self) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    // JSON 文字列アンエスケープ
    private String jsonUnescape(final String str) {
        // Drops \b, \f, \r and \t, turns \n into a line break for the two-line text layout, and
        // turns \" into a quote. Collapsing \\ to one backslash runs last.
        String r = str.replaceAll("\\\\b", "");
        r = r.replaceAll("\\\\f", "");
        r = r.replaceAll("\\\\n", "\n");
        r = r.replaceAll("\\\\r", "");
        r = r.replaceAll("\\\\t", "");
        r = r.replaceAll("\\\\\"", "\"");
        r = r.replaceAll("\\\\\\\\", "\\\\");
        return r;
    }

    /**
     * IPアドレス取得
     *
     * @return IPアドレス
     */
    private String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> list = NetworkInterface
                    .getNetworkInterfaces(); list.hasMoreElements();) {
                NetworkInterface n = list.nextElement();
                for (Enumeration<InetAddress> inets = n.getInetAddresses(); inets
                        .hasMoreElements();) {
                    String a = inets.nextElement().getHostAddress();
                    Pattern p = Pattern
                            .compile("^(((\\d)|([1-9]\\d)|(1\\d{1,2})|(2[0-4]\\d)|(25[0-5]))\\.){3}((\\d)|([1-9]\\d)|(1\\d{1,2})|(2[0-4]\\d)|(25[0-5]))");
                    Matcher m = p.matcher(a);
                    if (!"127.0.0.1".equals(a) && !"0.0.0.0".equals(a)
                            && m.matches()) {
                        return a;
                    }
                }
            }
        } catch (Exception e) {
            debug(e);
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    // 画像キャッシュ
    private static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new ImageCacheHash());

    /**
     * An access-ordered LinkedHashMap, so "eldest" means least recently read or written. It is
     * wrapped in a synchronized map because the request threads of several views share it.
     */
    private static class ImageCacheHash extends
            LinkedHashMap<String, Bitmap> {
        private static final long serialVersionUID = -5692689780981368986L;
        private static final int MAX_ENTRIES = 20;
        ImageCacheHash() {
            super(MAX_ENTRIES, .75f, true);
        }

        @Override
        protected boolean removeEldestEntry(
                Map.Entry<String, Bitmap> eldest) {
            // Called after each put: the 21st entry evicts the least recently used one, holding
            // the cache at 20 bitmaps.
            return size() > MAX_ENTRIES;
        }
    }

    /**
     * Used only in test mode; it grows by one per cycle.
     */
    private int idx = 0;

    // デバッグログ出力
    private void debug(final String str) {
        // Logs only when the debug flag is on; null messages are skipped.
        if (debug && str != null) {
            Log.d(LOG_TAG, str);
        }
    }

    // デバッグログ出力
    private void debug(final Throwable ex) {
        if (debug && ex != null) {
            ex.printStackTrace();
        }
    }

    private AdServerListener adListener = null;

    /**
     * Passing null stops callbacks; a callback already posted then does nothing.
     */
    public void setListener(final AdServerListener listener) {
        this.adListener = listener;
    }

}
