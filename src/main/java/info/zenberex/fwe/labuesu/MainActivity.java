package info.zenberex.fwe.labuesu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import com.a.i;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.labuesu.api.IabHelper;
import info.zenberex.fwe.labuesu.api.ApiError;
import info.zenberex.fwe.labuesu.api.Inventory;
import info.zenberex.fwe.labuesu.api.Purchase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Implements the Tapjoy placement and video listener interfaces itself, so every placement created
 * in requestPlacements reports back to this activity.
 */
public class MainActivity extends Activity implements
        TJPlacementListener, TJPlacementVideoListener {

    // WebView, Cookie management
    String openSocialId = "";
    /**
     * Stays null until onCreate binds it from the layout; lifecycle methods check for null before
     * forwarding to it.
     */
    public XWalkView webView = null;
    /**
     * Holds the cookies for the base server URL, which handleResponseHeaders writes and the native
     * request code reads back.
     */
    public XWalkCookieManager cookieManager;
    /**
     * One map shared by the JS bridge, every native request and every webView.load call made here,
     * so an openSocialId added later reaches all of them at once.
     */
    private Map<String, String> requestHeaders;

    // Sound
    String bgmFilename = "";
    /**
     * Name of the voice clip now loaded, or empty for none, like bgmFilename; a play request with
     * the same name is ignored while it is set.
     */
    String voiceFilename = "";
    /**
     * Set only by pauseSounds when a player was actually playing, so resumeSounds restarts only
     * what it stopped.
     */
    boolean bgmPaused;
    boolean voicePaused;

    /**
     * Each player is created per file in controlBgm or controlVoice and released in the matching
     * stop method; null means nothing is loaded.
     */
    MediaPlayer bgmPlayer;
    MediaPlayer voicePlayer;


    // Handler
    final Handler handler = new Handler();
    /**
     * The "user_pref" store keeps three keys: X-Open-Social-Id, USER-AGENT and PAYMENT_BACKUP.
     */
    private SharedPreferences prefs;

    /**
     * Looked up lazily by the first showLoading call.
     */
    private ImageView loadingView;

    // Tapjoy
    TJPlacement currencyShopPlacement;
    /**
     * The two "insufficient" placements also get this activity as video listener, so finishing
     * their video triggers onVideoComplete.
     */
    TJPlacement insufficientTicketPlacement;
    TJPlacement insufficientHpPlacement;
    /**
     * Value taken from the tapjoy show command (default "0"); it is signed and sent back to the
     * page by loadTapjoyData after a video completes.
     */
    String tapjoyValue;

    // 課金関連
    IInAppBillingService billingService;
    /**
     * Created on the first purchase and kept for later ones; onDestroy disposes it and sets it to
     * null, which both billing listeners check before they act.
     */
    private IabHelper billingHelper;
    /**
     * The bound billing service is used directly only in sendPurchaseCallback, to consume the
     * purchase and fetch item details; it is null until the connection is made and after a
     * disconnect.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped in the AIDL proxy so its calls can be made as plain method
            // calls.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    /**
     * Product and payment ids of the purchase in progress; set by startPurchase and read by both
     * billing listeners and by buildPurchaseData.
     */
    String purchaseProductId;
    String purchasePaymentId;
    /**
     * Runs after each inventory query: an owned but unconsumed purchase of the requested product
     * is sent to the server again instead of being bought a second time.
     */
    private IabHelper.OnInventoryLoadedListener inventoryListener = new IabHelper.OnInventoryLoadedListener() {
        @Override
        public void onInventoryLoaded(ApiError result, Inventory inv) {

            // The activity may have been destroyed while the query ran; onDestroy leaves
            // billingHelper null.
            if (billingHelper == null) {
                return;
            }

            // On a failed query nothing happens, and the page gets no reply.
            if (!result.isFailure()) {
                Purchase purchase = inv.getPurchase(purchaseProductId);

                // A purchase that is still in the inventory was never consumed, which happens only
                // after the server answered "200", so it is resent here.
                if (purchase != null) {
                    Map<String, String> purchaseData = buildPurchaseData(purchase);
                    sendPurchaseCallback(purchaseData);
                } else {
                    // Request code 11000 is what handleActivityResult later matches when the
                    // purchase screen returns.
                    launchPurchase(11000);
                }

            }
        }
    };

    /**
     * Receives the result of launchPurchaseFlow; failed or cancelled purchases are ignored.
     */
    private IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(ApiError result, Purchase info) {

            if (billingHelper == null) {
                return;
            }

            if (!result.isFailure()) {

                // Drops a result for any product other than the one that startPurchase recorded.
                if (!info.getSku().equals(purchaseProductId)) {
                    return;
                }

                // 購入完了 パラメーター取得
                Map<String, String> purchaseData = buildPurchaseData(info);

                sendPurchaseCallback(purchaseData);
            }
        }
    };


    /**
     * ライフサイクルイベント（開始）
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 課金ヘルパーを起動
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the store's package lets the implicit bind resolve to that single
        // service.
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous, so billingService stays null until onServiceConnected runs.
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);


        // 共通ヘッダー初期化
        prefs = getSharedPreferences("user_pref", MODE_PRIVATE);
        // Every server request carries the app type header and the app's version code.
        requestHeaders = new HashMap<String, String>();
        requestHeaders.put("X-NOVEL-APPLICATION", "gl");
        requestHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));

        // アプリ間でopensocialIdを共有
        openSocialId = prefs.getString("X-Open-Social-Id", null);
        // A stored id is attached at once; otherwise openSocialId stays null until
        // handleResponseHeaders sees the header.
        if (openSocialId != null) {
            requestHeaders.put("X-Open-Social-Id", openSocialId);
        }

        // Crosswalkの準備 & WebViewインターフェース定義
        webView = findViewById(R.id.xWalkWebView);
        webView.setResourceClient(new XWalkClient(webView));
        // The page reaches the JsRelay object under the name "android", and the relay holds the
        // same header map.
        webView.addJavascriptInterface(new JsRelay(MainActivity.this, webView, requestHeaders), "android");

        // Cookie管理
        cookieManager = new XWalkCookieManager();
        // Accepting cookies, including for file URLs, lets the view keep what
        // handleResponseHeaders stores.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptFileSchemeCookies(true);

        // UserAgent保存
        SharedPreferences.Editor e = prefs.edit();
        // A throwaway system WebView supplies the default user agent, which native requests later
        // send so that they look like the view's own.
        e.putString("USER-AGENT", new WebView(this).getSettings().getUserAgentString());
        e.apply();

        // Tapjoy連携
        connectTapjoy();

        // 計測SDKの起動
        i.c().a(false);
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        i.c().a(android_id);

        com.a.g conversionDataListener = new com.a.g() {
            @Override
            public void b(Map<String, String> conversionData) {
            }

            @Override
            public void b(String errorMessage) {
            }

            @Override
            public void a(Map<String, String> conversionData) {
            }

            @Override
            public void a(String errorMessage) {
            }
        };

        i.c().a("YOUR_TRACKING_DEV_KEY", conversionDataListener,
                getApplicationContext());

        i.c().a(this.getApplication(), "YOUR_TRACKING_DEV_KEY");

        // ファイルダウンロード新規チェック
        FileDownloadTask fileDownload = new FileDownloadTask(this);
        // The callback loads a page only when the download check succeeds; on false the view stays
        // empty.
        fileDownload.setCallback(new FileDownloadTask.ResultCallback() {
            @Override
            public void onResult(Boolean result) {
                super.onResult(result);

                // 課金が未完了の場合、再購入
                if (result) {
                    // A stored purchase is resent first, and its server reply then loads either
                    // the buy-finish page or the top page.
                    if (!restorePurchase()) {
                        // ゲームのトップページを表示する
                        loadTopPage();
                    }
                }
            }
        }, requestHeaders);
        // The task is given the server's base URL.
        fileDownload.execute(ServerConfig.getBaseUrl());

    }

    /**
     * WebViewの読み込みリクエストか判別
     */
    boolean isAppPageUrl(String url, boolean isPageTransition) {
        // Decides which base-server URLs get native handling. With isPageTransition false, a .js
        // under /game/, /tapjoy/ or /admob/ counts; with true it does not. Example: base +
        // "game/top/index" is true in both modes, base + "game/main.js" is true only when false,
        // and anything under /assets/ or ending in .png, .jpg, .js or .css is false otherwise.
        boolean ret = false;

        // URLs outside the base server are never app pages.
        if (url.startsWith(ServerConfig.getBaseUrl())) {

            if (!isPageTransition && url.endsWith(".js") &&
                    (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/"))) {
                ret = true;
            } else if (!url.contains("/assets/") && !url.endsWith(".png") && !url.endsWith(".jpg") && !url.endsWith(".js") && !url.endsWith(".css")) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * レスポンスヘッダーの処理
     */
    public void handleResponseHeaders(Map<String, List<String>> headers) {
        // クッキーを記憶する
        if (headers.containsKey("Set-Cookie")) {
            // Each Set-Cookie value is stored against the base URL, because getCookies and the
            // native requests always read cookies for that URL.
            List<String> setCookies = headers.get("Set-Cookie");
            for (String cookie : setCookies) {
                cookieManager.setCookie(ServerConfig.getBaseUrl(), cookie);
            }
            // Flushing writes the new cookies to storage at once.
            cookieManager.flushCookieStore();
        }

        // openSocialIdを記憶する
        if (openSocialId == null && headers.containsKey("X-Open-Social-Id")) {

            // Only the first value of the header is used, and only when no id is known yet, so a
            // later header never replaces a stored id.
            openSocialId = headers.get("X-Open-Social-Id").get(0);
            SharedPreferences.Editor e = prefs.edit();
            e.putString("X-Open-Social-Id", openSocialId);
            e.apply();
            requestHeaders.put("X-Open-Social-Id", openSocialId);

            // Tapjoy ユーザID登録&プレースメント準備
            Tapjoy.setUserID(openSocialId);
            // Placements are requested here too, because the Tapjoy connection may have completed
            // before the id existed.
            requestPlacements();
        }

    }


    /**
     * クッキーの取得
     */
    public String getCookies() {
        // ドメインで決まっているので引数不要
        return cookieManager.getCookie(ServerConfig.getBaseUrl());
    }

    /**
     * トップページをURLを読み込む
     */
    private void loadTopPage() {
        // ゲームのトップページを表示する
        if (webView != null) {
            // The shared headers are sent with the load, so the server sees the same identity as
            // on native requests.
            String url = ServerConfig.getBaseUrl() + "game/top/index";
            webView.load(url, null, requestHeaders);
        }
    }

    /**
     * アプリケーションのバージョンコードを返す。
     */
    public static int getVersionCode(Context context) {
        // Returns 0 when the package lookup fails, and that value is then sent in the version
        // header.
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * ライフサイクルイベント（onStart）
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Tapjoy needs start and stop notices for this activity to track sessions.
        Tapjoy.onActivityStart(this);
        // Reports an app start to the tracking code each time the activity becomes visible, not
        // only on first launch.
        ServerConfig.logAppStart(this);
    }

    /**
     * ライフサイクルイベント（onStop）
     */
    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    /**
     * ライフサイクルイベント（onPause）
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers pauses JavaScript timers for the view while the activity is in the
            // background; onResume undoes this with resumeTimers and onShow.
            webView.pauseTimers();
            webView.onHide();
        }
        // Sound is paused rather than stopped, so resumeSounds can continue from the same spot.
        pauseSounds();

    }

    /**
     * ライフサイクルイベント（onResume）
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onShow();
        }
        // Only players that pauseSounds actually paused are restarted.
        resumeSounds();
    }

    /**
     * ライフサイクルイベント（onDestroy）
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The view is destroyed after super.onDestroy; the billing teardown and sound release
            // follow.
            webView.onDestroy();
        }

        // 課金ヘルパー終了処理
        if (billingHelper != null) {
            // Dispose releases the helper's own service link; the field is then nulled so late
            // billing callbacks return early.
            billingHelper.dispose();
        }
        billingHelper = null;

        // The connection field is assigned at construction, so the bind from onCreate is always
        // undone here.
        if (billingConnection != null) {
            unbindService(billingConnection);
        }

        // Both players are released so that no MediaPlayer outlives the activity.
        stopBgm();
        stopVoice();
    }

    /**
     * ライフサイクルイベント（onActivityResult）
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            // The view sees every result first, and billing results then go to the helper.
            webView.onActivityResult(requestCode, resultCode, data);
        }

        // super runs only when no helper exists or the helper does not claim the request code.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // 課金以外の処理がもしあれば記述
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (webView != null) {
            // Forwards new intents to the view; this is where Tapjoy's CLEAR_TOP|SINGLE_TOP
            // intents arrive.
            webView.onNewIntent(intent);
        }
    }


    private void controlBgm(String action, final String filename) {

        if (action.equals("play")) {
            // Asking for the file that is already loaded leaves it playing; after a stop the name
            // is empty, so the same file starts again.
            if (!bgmFilename.equals(filename)) {
                // 前の音をストップ
                stopBgm();

                // "play" without a file name still stops the current BGM before returning.
                if (filename == null) {
                    Log.e("", "エラー：ファイル名がない");
                    return;
                }
                boolean loadSound = false;
                bgmPlayer = new MediaPlayer();
                try {
                    // Files packaged in the app are read from the sound/ folder as offset and
                    // length inside the APK.
                    AssetFileDescriptor afdescripter = this.getAssets().openFd("sound/" + filename);
                    bgmPlayer.setDataSource(afdescripter.getFileDescriptor(),
                            afdescripter.getStartOffset(),
                            afdescripter.getLength());
                    loadSound = true;
                } catch (IOException e) {
                    Log.e("", "assets/soundにない");
                    e.printStackTrace();
                }

                // ファイルが無い場合はダウンロードを試す
                if (!loadSound) {
                    try {
                        // Downloaded files live in the app's private files folder under the bare
                        // file name.
                        FileInputStream fs = openFileInput(filename);
                        bgmPlayer.setDataSource(fs.getFD());
                        fs.close();
                        loadSound = true;
                    } catch (IOException e) {
                        Log.e("", "ダウンロードされてない");
                        e.printStackTrace();
                        // 存在しない場合はダウンロードしてみる
                        FileDownloadTask fileDownload = new FileDownloadTask(this);
                        // The download only logs its result; the page must ask to play again after
                        // it finishes.
                        fileDownload.setCallback(new FileDownloadTask.ResultCallback() {
                            @Override
                            public void onResult(Boolean result) {
                                super.onResult(result);
                                Log.d("", "HTTPFileDownload : 非同期処理が終了しました。");
                                if (result) {
                                    Log.d("", "サウンド読み込み成功");
                                } else {
                                    Log.d("", "サウンド読み込み失敗");
                                }
                            }
                        }, requestHeaders);

                        // The download task gets the same base URL as the startup check.
                        fileDownload.execute(ServerConfig.getBaseUrl());


                    }
                }

                // The name is recorded only after playback starts, so a failed load can be asked
                // for again.
                if (loadSound) {
                    // 音のパラメーターを設定
                    try {
                        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        // The BGM loops; its completion listener clears the name if playback ever
                        // ends.
                        bgmPlayer.setLooping(true);
                        // Preparing synchronously blocks the UI thread until the file is ready; an
                        // IOException here leaves the player unstarted.
                        bgmPlayer.prepare();
                        bgmPlayer.start();
                        bgmFilename = filename;
                        bgmPaused = false;

                        // The completion listener clears the name so the same file can be played
                        // again.
                        bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                bgmFilename = "";
                            }
                        });

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // The unused player is released when no source could be set.
                    bgmPlayer.release();
                    bgmPlayer = null;
                }


            } else {
                // 音を継続する　何もしない
            }
        } else if (action.equals("stop")) {
            stopBgm();
        }
    }


    /**
     * BGMを停止
     */
    private void stopBgm() {
        // Stops, resets and releases, then clears the name and paused flag, so a later play of the
        // same file starts fresh and resumeSounds ignores it.
        if (bgmPlayer != null) {
            if (bgmPlayer.isPlaying()) {
                bgmPlayer.stop();
            }
            bgmPlayer.reset();
            bgmPlayer.release();
            bgmPlayer = null;
            bgmFilename = "";
            bgmPaused = false;
        }
    }


    /**
     * ボイス
     */
    private void controlVoice(String action, String filename) {

        // Same steps as controlBgm, but the clip plays once and a "play" without a file name stops
        // the current clip and logs nothing.
        if (action.equals("play")) {
            if (!voiceFilename.equals(filename)) {
                // 前の音をストップ
                stopVoice();

                // The clip that was playing has already been stopped by this point.
                if (filename == null) {
                    return;
                }
                boolean loadSound = false;
                voicePlayer = new MediaPlayer();
                try {
                    AssetFileDescriptor afdescripter = this.getAssets().openFd("sound/" + filename);
                    voicePlayer.setDataSource(afdescripter.getFileDescriptor(),
                            afdescripter.getStartOffset(),
                            afdescripter.getLength());
                    loadSound = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // ファイルが無い場合はダウンロードを試す
                if (!loadSound) {
                    try {
                        FileInputStream fs = openFileInput(filename);
                        voicePlayer.setDataSource(fs.getFD());
                        fs.close();
                        loadSound = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // 存在しない場合はダウンロードしてみる
                        FileDownloadTask fileDownload = new FileDownloadTask(this);
                        fileDownload.setCallback(new FileDownloadTask.ResultCallback() {
                            @Override
                            public void onResult(Boolean result) {
                                super.onResult(result);
                            }
                        }, requestHeaders);

                        fileDownload.execute(ServerConfig.getBaseUrl());
                    }
                }

                if (loadSound) {
                    // 音のパラメーターを設定
                    try {
                        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        // Not looping, so the completion listener clears voiceFilename when the
                        // clip ends and the same clip can be played again.
                        voicePlayer.setLooping(false);
                        voicePlayer.prepare();
                        voicePlayer.start();
                        voiceFilename = filename;
                        voicePaused = false;

                        voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                voiceFilename = "";
                            }
                        });

                    } catch (IOException e1) {
                        Log.e("", "Voice再生エラー");
                        e1.printStackTrace();
                    }
                } else {
                    // As with BGM, an unloadable clip leaves no player behind.
                    voicePlayer.release();
                    voicePlayer = null;
                }


            } else {
                // 音を継続する　何もしない
            }
        } else if (action.equals("stop")) {
            stopVoice();
        }
    }

    /**
     * ボイスストップ
     */
    private void stopVoice() {
        // Clears all voice state, mirroring stopBgm.
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying()) {
                voicePlayer.stop();
            }
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
            voiceFilename = "";
            voicePaused = false;
        }
    }


    /**
     * 再生音を一時停止
     */
    private void pauseSounds() {
        // isPlaying is checked first so that a stopped or finished player is not marked paused.
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
            bgmPaused = true;
        }
        if (voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.pause();
            voicePaused = true;
        }
    }

    /**
     * 再生音を再開
     */
    private void resumeSounds() {
        // Restarts only what pauseSounds paused, then clears the flag so a second resume does
        // nothing.
        if (bgmPlayer != null && bgmPaused) {
            bgmPlayer.start();
            bgmPaused = false;
        }
        if (voicePlayer != null && voicePaused) {
            voicePlayer.start();
            voicePaused = false;
        }
    }

    /**
     * 課金システムの開始　コールバック
     */
    private void startPurchase(String product_id, String payment_id) {
        // Stores the ids that the billing listeners and buildPurchaseData read later, then moves
        // on to the inventory query.
        this.purchaseProductId = product_id;
        this.purchasePaymentId = payment_id;

        setupBilling();
    }

    /**
     * 購入情報取得・購入・レシパチェック
     */
    private void setupBilling() {
        // アプリ固有の公開鍵を設定
        if (billingHelper == null) {
            // 購入処理
            billingHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
            // Setup is asynchronous; the inventory query starts only once setup succeeds and the
            // helper still exists.
            billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(ApiError result) {
                    // 非同期処理。初期化を済ませると精算処理が実行される。
                    if (result.isSuccess()) {
                        if (billingHelper != null) {
                            billingHelper.queryInventoryAsync(inventoryListener);
                        }
                    }
                }
            });
        } else {
            // Later purchases reuse the ready helper and go straight to the query.
            billingHelper.queryInventoryAsync(inventoryListener);
        }
    }

    /**
     * 購入画面を表示する
     */
    protected void launchPurchase(final int requestCode) {
        try {
            // Requires an openSocialId of at least five characters. Example: id "user012345" gives
            // "12345", and payment id "P9" gives payload "P912345", which the purchase carries
            // back.
            String uid = openSocialId.substring(openSocialId.length() - 5);
            // The payload ties the store purchase to this payment and user.
            String payload = purchasePaymentId + uid;
            billingHelper.launchPurchaseFlow(this, purchaseProductId, requestCode, purchaseListener, payload);
        } catch (IllegalStateException e) {
        }
    }


    /**
     * 購入データを組み立てる
     */
    private Map<String, String> buildPurchaseData(Purchase purchase) {
        // The receipt is Base64-encoded with flags 10 before it goes into the form body.
        String rec_orig = purchase.getReceipt();
        String rec_s = Base64.encodeToString(rec_orig.getBytes(), 10);
        Map<String, String> purchaseData = new HashMap<String, String>();
        purchaseData.put("orderId", purchase.getOrderId());
        purchaseData.put("signature", purchase.getSignature());
        purchaseData.put("token", purchase.getToken());
        purchaseData.put("receipt", rec_s);
        purchaseData.put("paymentId", purchasePaymentId);
        purchaseData.put("productId", purchaseProductId);

        Gson gson = new Gson();
        SharedPreferences.Editor e = prefs.edit();
        // The whole purchase record is saved as JSON before the server is told, so restorePurchase
        // can resend it if the app stops before the server confirms.
        e.putString("PAYMENT_BACKUP", gson.toJson(purchaseData));
        e.apply();

        return purchaseData;
    }


    /**
     * 未完了の決済を引っ張り出す
     */
    private boolean restorePurchase() {

        // Returns true only when a saved record exists and has been resent.
        boolean retBool = false;
        Gson gson = new Gson();

        // The JSON from buildPurchaseData is read back as a map; a missing key yields null.
        Map<String, String> savePurchaseData =
                gson.fromJson(prefs.getString("PAYMENT_BACKUP", null), Map.class);

        if (savePurchaseData != null) {
            retBool = true;
            sendPurchaseCallback(savePurchaseData);
        }

        return retBool;
    }


    /**
     * 購入完了コールバック
     */
    private void sendPurchaseCallback(final Map<String, String> purchaseData) {

        // The form body carries the receipt, signature and payment id, plus status=2, with values
        // appended as they are and not URL-encoded.
        final String param;
        param = "receipt=" + purchaseData.get("receipt")
                + "&signature=" + purchaseData.get("signature")
                + "&paymentId=" + purchaseData.get("paymentId")
                + "&status=2";

        // コールバックを実行する
        final String url = ServerConfig.getBaseUrl() + "game/shop/callback";

        // Network work runs on a new thread; UI changes after the reply are posted back through
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    URL tmpUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) tmpUrl.openConnection();

                    // The POST reuses the app headers, the cookies and the saved user agent, like
                    // shouldInterceptLoadRequest.
                    conn.setRequestMethod("POST");

                    // Androidのヘッダーをつける
                    for (String key : requestHeaders.keySet()) {
                        // The shared map is read here on the worker thread.
                        conn.addRequestProperty(key, requestHeaders.get(key));
                    }

                    // クッキーをつける
                    String cookies = cookieManager.getCookie(ServerConfig.getBaseUrl());
                    // Cookies come from the web view's store, so the server sees the same session
                    // as the page.
                    conn.addRequestProperty("Cookie", cookies);

                    // UserAgentをつける
                    String agent = prefs.getString("USER-AGENT", null);
                    conn.setRequestProperty("User-Agent", agent);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // The connection opens before the body is written, and the body is sent once
                    // the stream closes.
                    conn.connect();

                    // バッファにデータを書き込む
                    PrintStream ps = new PrintStream(conn.getOutputStream());
                    ps.print(param);
                    // Closing the stream finishes the request body.
                    ps.close();

                    // レスポンスヘッダーを取得
                    handleResponseHeaders(conn.getHeaderFields());
                    // ステータスコードを取得します。
                    String status = conn.getHeaderField("Status");

                    // Success is read from the response's "Status" header, not from the HTTP
                    // status code.
                    if (status.equals("200")) {

                        String purchaseToken = purchaseData.get("token");

                        // 課金アイテムの消費
                        try {
                            // Consuming lets the same product be bought again and stops the
                            // inventory listener from resending it.
                            billingService.consumePurchase(3, getPackageName(), purchaseToken);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // 取引情報をレポートする
                        try {
                            ArrayList<String> skuList = new ArrayList<String>();
                            skuList.add(purchaseData.get("productId"));
                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                            Bundle skuDetails;
                            // The item details fetched here are only used for reporting; the
                            // purchase has already been confirmed.
                            skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            // Tapjoy receives the first details entry as a raw JSON string.
                            Tapjoy.trackPurchase(responseList.get(0), null, null, null);

                            JSONObject object = new JSONObject(responseList.get(0));
                            // The price is stored in micros; 120000000 micros gives 120.0.
                            double price = object.getDouble("price_amount_micros") / 1000000;
                            Map<String,Object> eventValue = new HashMap<String,Object>();
                            eventValue.put("af_content_id", object.getString("productId"));
                            eventValue.put("af_content_type", object.getString("title"));
                            eventValue.put("af_revenue", price);
                            eventValue.put("af_currency", object.getString("price_currency_code"));
                            i.c().a(getApplicationContext(), "af_purchase", eventValue);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // Clearing the backup and loading the finish page happen on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Gson gson = new Gson();

                                // The backup is removed only after the server confirmed, so a
                                // crash before this point leads onCreate to resend the purchase.
                                Map<String, String> savePurchaseData =
                                        gson.fromJson(prefs.getString("PAYMENT_BACKUP", null), Map.class);

                                if (savePurchaseData != null) {
                                    SharedPreferences.Editor e = prefs.edit();
                                    e.remove("PAYMENT_BACKUP");
                                    e.apply();
                                }

                                // 決済クライアント終了
                                String endurl = ServerConfig.getBaseUrl() + "game/shop/buyfinish";
                                // The buy-finish page signals the page that payment is complete.
                                webView.load(endurl, null, requestHeaders);
                            }
                        });

                    } else {

                        // Any other status sends the page back to the top page, and the backup
                        // stays for the next start.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadTopPage();
                            }
                        });

                    }


                    // Errors thrown before this line skip the disconnect, and the page gets no
                    // reply.
                    conn.disconnect();
                } catch (MalformedURLException e) {
                } catch (ProtocolException e) {
                } catch (IOException e) {
                } catch (Exception e) {
                    // 予期せぬエラー
                }
            }
        }).start();

    }

    /**
     * インプットストリームを文字列に変換する
     */
    public String readStream(InputStream stream) {
        // Decodes the stream as UTF-8 and adds the system line separator after every line,
        // including the last. Example: "a\nb" becomes "a\nb\n" on Android; on any exception it
        // returns "".
        String htmlStr = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder html_data = new StringBuilder();
            String buffer;

            buffer = reader.readLine();
            String lineSeparator = System.getProperty("line.separator");

            while (buffer != null) {
                html_data.append(buffer);
                html_data.append(lineSeparator);
                // 次の行を読み込む。
                buffer = reader.readLine();
            }
            htmlStr = html_data.toString();
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return htmlStr;
    }


    /**
     * ローディングUIの開始と停止
     */
    public void showLoading(boolean start) {
        // The view and its animation resource are bound on the first call only.
        if (loadingView == null) {
            // Imageviewを設定
            loadingView = findViewById(R.id.loadingView);
            loadingView.setImageResource(R.drawable.animation_loading);
        }

        // Whether the frame animation runs stands in for whether the spinner is visible.
        AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getDrawable();
        boolean startNow = frameAnimation.isRunning();

        // Calls that match the current state do nothing, so repeated start or stop requests are
        // harmless.
        if (start == true && startNow == false) {
            frameAnimation.start();
            loadingView.setVisibility(View.VISIBLE);
        } else if (start == false && startNow == true) {
            frameAnimation.stop();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Connects page loads to the spinner, the error dialog, the app-api and external-url commands,
     * and native fetching of app pages.
     */
    class XWalkClient extends XWalkResourceClient {

        XWalkClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            // Only app page loads drive the spinner, so images and scripts never toggle it.
            if (isAppPageUrl(url, true)) {
                showLoading(true);
            }
            super.onLoadStarted(view, url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            // Loading is judged as a page transition here, matching onLoadStarted.
            if (isAppPageUrl(url, true)) {
                showLoading(false);
            }
            super.onLoadFinished(view, url);
        }

        @Override
        public void onReceivedLoadError(XWalkView view,
                                        int errorCode, String description, final String failingUrl) {

            // The spinner is hidden for every error, including those on command URLs.
            showLoading(false);

            // コンテンツ表示時のエラーのみ処理する
            if (!failingUrl.contains("app-api://") && !failingUrl.contains("external-url://")) {
                // The dialog cannot be cancelled, so the user must pick "タイトル" (top page) or
                // "リトライ" (load the failing URL again with the shared headers).
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("通信エラー")
                        .setMessage("通信に失敗しました。\n" +
                                "少し時間を置いてから" +
                                "通信環境の良い場所で「リトライ」をするか、「タイトル」に戻ってください。")
                        .setCancelable(false)
                        .setPositiveButton("タイトル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // タイトルボタン：トップページに戻る
                                loadTopPage();
                            }
                        })
                        .setNegativeButton("リトライ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // リトライボタン：失敗したURLを再読み込み
                                webView.load(failingUrl, null, requestHeaders);
                            }
                        })
                        .show();

            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

            // Returning true blocks the view from loading command URLs; ret is set to false only
            // for ordinary URLs.
            String decodedResult = null;
            boolean ret = true;

            if (url.contains("app-api://")) {
                try {
                    // The whole URL is decoded, so encoded commas would become separators.
                    decodedResult = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    decodedResult = url;
                }

                String paramStr = decodedResult.substring("app-api://".length());
                // With limit 0, trailing empty entries are dropped, so "bgm,stop," yields two
                // entries.
                final String[] params = paramStr.split(",", 0);

                // スクリプトを実行させる
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        switch (params[0]) {
                            case "payment":
                                // The view steps back one page first, leaving the page that issued
                                // the command.
                                if (webView.getNavigationHistory().canGoBack()) {
                                    webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                                }
                                // Payment needs both a product id and a payment id in params[1]
                                // and params[2].
                                startPurchase(params[1], params[2]);
                                return;
                            case "bgm":
                                String bgm_filename = null;
                                // The file name is optional; "bgm,stop" passes null, and
                                // controlBgm only needs it for play.
                                if (params.length >= 3) {
                                    bgm_filename = params[2];
                                }
                                controlBgm(params[1], bgm_filename);
                                return;
                            case "voice":
                                String voice_filename = null;
                                if (params.length >= 3) {
                                    voice_filename = params[2];
                                }
                                controlVoice(params[1], voice_filename);
                                return;
                            case "tapjoy":
                                // "check" runs the page's Show script if content is ready, and
                                // "show" displays the placement with an optional value in
                                // params[3].
                                if (params[1].equals("check")) {
                                    showPlacementIfReady(params[2]);
                                } else if (params[1].equals("show")) {
                                    // Example: "tapjoy,show,InsufficientHp,30" sets tapjoyValue to
                                    // "30", while "tapjoy,show,InsufficientHp" sets "0".
                                    if (params.length > 3) {
                                        tapjoyValue = params[3];
                                    } else {
                                        tapjoyValue = "0";
                                    }
                                    showPlacement(params[2]);
                                }
                                // Only tapjoy and eventLog leave the switch with break; every
                                // other command returns before the logging step.
                                break;
                            case "eventLog":
                                break;
                            default:
                                return;
                        }


                        // ロギングができるイベントを判別
                        if (params.length >= 4) {
                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put(params[2], params[3]);
                            ServerConfig.logEvent(getApplicationContext(), params[1], eventValue);
                        }

                    }
                });

            } else if (url.contains("external-url://")) {

                String paramStr = url.substring("external-url://".length());

                try {
                    // A named browser package is tried first, and if it is absent the system
                    // chooses a viewer.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paramStr));
                    intent.setClassName("com.android.chrome",
                            "com.google.android.apps.chrome.Main");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paramStr));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }


            } else {
                // Normal URLs load in the view as usual.
                ret = false;
            }
            return ret;

        }


        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {

            // Returning null leaves the request to the view's own loader.
            WebResourceResponse ret = null;

            // if web page, intercept
            if (isAppPageUrl(url, false)) {

                // App pages and game scripts are fetched here so that the app headers, cookies and
                // user agent go with them.
                try {
                    URL tmpUrl = new URL(url);
                    HttpURLConnection resourceConnection =
                            (HttpURLConnection) tmpUrl.openConnection();

                    // Androidのヘッダーをつける
                    for (String key : requestHeaders.keySet()) {
                        resourceConnection.addRequestProperty(key, requestHeaders.get(key));
                    }

                    // クッキーをつける
                    String cookies = cookieManager.getCookie(ServerConfig.getBaseUrl());
                    // Cookies from the shared store are sent so the server sees the same session.
                    resourceConnection.addRequestProperty("Cookie", cookies);

                    // UserAgentをつける
                    String agent = prefs.getString("USER-AGENT", null);
                    resourceConnection.setRequestProperty("User-Agent", agent);

                    // The response headers are read right after connecting.
                    resourceConnection.connect();

                    // レスポンスヘッダーを取得
                    Map<String, List<String>> headers = resourceConnection.getHeaderFields();
                    // Each response may set cookies or give the openSocialId for the first time.
                    handleResponseHeaders(headers);

                    // Every intercepted response is labelled text/html, with the charset taken
                    // from the Content-Encoding header.
                    ret = new WebResourceResponse("text/html", resourceConnection.getContentEncoding(),
                            resourceConnection.getInputStream());

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The spinner is hidden on the UI thread after every intercepted load, whether or
                // not it succeeded.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                    }
                });


            }
            return ret;
        }
    }

    /**
     * Connection is asynchronous; the listener reports success or failure later.
     */
    void connectTapjoy() {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");

        String tapjoyKey = "YOUR_TAPJOY_SDK_KEY";

        Tapjoy.connect(getApplicationContext(),
                tapjoyKey,
                connectFlags,
                new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {

                        onTapjoyConnected();
                    }

                    @Override
                    public void onConnectFailure() {
                        onTapjoyConnectFailed();
                    }
                });

    }

    /**
     * Registers this activity with Tapjoy; placements are requested here only when an openSocialId
     * is already known, and otherwise handleResponseHeaders requests them.
     */
    public void onTapjoyConnected() {
        Tapjoy.setActivity(this);

        // Without an id, placement requests wait until handleResponseHeaders stores one.
        if (openSocialId != null) {
            Tapjoy.setUserID(openSocialId);
            requestPlacements();
        }
    }

    /**
     * A failed connection is ignored, so placements stay null and showPlacementIfReady never
     * reports ready.
     */
    public void onTapjoyConnectFailed() {

    }

    /**
     * 主要プレースメントを準備する。
     */
    void requestPlacements() {

        // Each placement name is the "JP_" prefix plus the name the page uses, such as
        // "JP_CurrencyShop".
        String locale = "JP_";

        // requestContent only starts loading; readiness is later checked through
        // isContentAvailable and isContentReady.
        currencyShopPlacement = Tapjoy.getPlacement(locale + "CurrencyShop", this);
        currencyShopPlacement.requestContent();

        insufficientTicketPlacement = Tapjoy.getPlacement(locale + "InsufficientTicket", this);
        // The video listener is set only on these two, so only their videos lead to
        // loadTapjoyData.
        insufficientTicketPlacement.setVideoListener(this);
        insufficientTicketPlacement.requestContent();

        insufficientHpPlacement = Tapjoy.getPlacement(locale + "InsufficientHp", this);
        insufficientHpPlacement.setVideoListener(this);
        insufficientHpPlacement.requestContent();

    }

    /**
     * WebView初期化タイミング+Placementの読み込み完了→jsのPlacementShowメソッド起動
     */
    public void showPlacementIfReady(String placement_name) {

        // Unknown names, null placements or content that is not ready all leave ready false, and
        // nothing is called.
        boolean ready = false;

        if (placement_name.equals("CurrencyShop")) {
            if (currencyShopPlacement != null
                    && currencyShopPlacement.isContentAvailable()
                    && currencyShopPlacement.isContentReady()) {
                ready = true;
            }
        } else if (placement_name.equals("InsufficientTicket")) {
            if (insufficientTicketPlacement != null
                    && insufficientTicketPlacement.isContentAvailable()
                    && insufficientTicketPlacement.isContentReady()) {
                ready = true;
            }
        } else if (placement_name.equals("InsufficientHp")) {
            if (insufficientHpPlacement != null
                    && insufficientHpPlacement.isContentAvailable()
                    && insufficientHpPlacement.isContentReady()) {
                ready = true;
            }
        }

        // Example: "CurrencyShop" when ready runs tapjoy.CurrencyShopShow() in the page.
        if (ready) {
            webView.load("javascript:tapjoy." + placement_name + "Show();", null);
        }
    }

    /**
     * JSからの表示トリガー
     */
    public void showPlacement(String placement_name) {

        // The page's Tapjoy UI is hidden before native content is shown.
        webView.load("javascript:javascript:tapjoy.hide();", null);
        if (placement_name.equals("CurrencyShop")) {
            if (currencyShopPlacement.isContentAvailable()
                    && currencyShopPlacement.isContentReady()) {
                currencyShopPlacement.showContent();
            }
        } else if (placement_name.equals("InsufficientTicket")) {
            if (insufficientTicketPlacement.isContentAvailable()
                    && insufficientTicketPlacement.isContentReady()) {
                // Sound is paused only for the video placements; onVideoComplete resumes it.
                pauseSounds();
                insufficientTicketPlacement.showContent();
            }
        } else if (placement_name.equals("InsufficientHp")) {
            if (insufficientHpPlacement.isContentAvailable()
                    && insufficientHpPlacement.isContentReady()) {
                pauseSounds();
                insufficientHpPlacement.showContent();
            }
        }

    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
    }

    @Override
    public void onContentReady(TJPlacement placement) {
    }

    @Override
    public void onContentShow(TJPlacement placement) {
    }

    /**
     * Requesting again after each dismiss keeps the placement ready for the next check.
     */
    @Override
    public void onContentDismiss(TJPlacement placement) {
        // 次の玉を読み込む
        placement.requestContent();
    }

    /**
     * Brings this existing activity back to the front and marks the Tapjoy action as handled.
     */
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP the running instance gets onNewIntent instead of a new
        // activity being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);

        // Marking the request completed tells Tapjoy the action was handled.
        request.completed();
    }

    /**
     * Handled like a purchase request; the reward itself is not processed here.
     */
    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);

        request.completed();
    }

    @Override
    public void onVideoStart(TJPlacement placement) {
    }

    @Override
    public void onVideoError(TJPlacement placement, String message) {
    }

    /**
     * Called only for the two placements given this activity as video listener.
     */
    @Override
    public void onVideoComplete(TJPlacement placement) {
        // Sound resumes first, then the signed result goes to the page.
        resumeSounds();

        // 完了データを送信する
        loadTapjoyData(placement.getName());

    }

    /**
     *
     * WebViewに完了データを送信する。
     *
     * (1) s = "openSocialId:" + Type + ":" + 数値 + ":SECRET"
     * (2) prm = md5(s)
     * (3) android:javascript:tapjoy.get(Type,openSocialId,数値,prm)
     *    →APIに渡される
     *
     */
    void loadTapjoyData(String type) {

        // Builds "openSocialId:type:value:salt" and hashes it. Example: id "u1", type "T", value
        // "50" hashes "u1:T:50:" plus the salt.
        String key_base = this.openSocialId
                + ":" + type
                + ":" + this.tapjoyValue
                + ":" + "YOUR_HASH_SALT";

        String md5hex = this.md5Hex(key_base);
        // The page function name is "tapjoy.get" plus the type, called with the id, value and hex
        // hash as quoted strings.
        String javascript = "javascript:tapjoy.get"
                + type + "('"
                + openSocialId + "','"
                + tapjoyValue + "','"
                + md5hex + "')";
        // The page receives the result by running this javascript: URL in the view.
        webView.load(javascript, null);
    }

    /**
     * 文字列をMD5→16進数の文字列に変換する
     * @param string 元文字列
     * @return 16進化した文字列
     */
    String md5Hex (String string) {
        // Returns "" when MD5 is unavailable; the input is encoded with the platform's default
        // charset.
        String s = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] hashBytes = md.digest();

            int[] hashInts = new int[hashBytes.length];
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < hashBytes.length; i++) {
                hashInts[i] = hashBytes[i] & 0xff; // byte ->int で符号なしにキャスト

                // Values 0 to 15 give one hex digit, so a leading zero keeps two digits per byte.
                // Example: byte 0x0A gives "0a", and byte -1 masks to 255 and gives "ff".
                if(hashInts[i] <= 15){
                    sb.append("0");
                }
                sb.append(Integer.toHexString(hashInts[i]));
            }
            s = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // 例外処理
            e.printStackTrace();
        }
        // A 16-byte digest always gives 32 lowercase hex characters.
        return s;
    }

}
