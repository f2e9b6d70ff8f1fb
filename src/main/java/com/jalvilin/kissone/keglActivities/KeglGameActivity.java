/*
 * Hosts a web game in a WebView and links it to a Bluetooth device and the app's server. The page
 * calls this activity's methods exposed as "Android". Local broadcasts carry device readings
 * ("adc" extra), which become a level and a progress value that are pushed back to the page
 * through submitKeglADCLevel and that switch the device on or off. When the page reports its
 * resources loaded, the back button position (and, for game id 6, the train counts) is sent to it.
 * When it reports a finish, the three scores are posted to the server and the result screen opens.
 * The fields gameType, isScreenOff and isTouch are shared across these paths. onCreate registers
 * the receiver and screen observer that onDestroy removes.
 */
package com.jalvilin.kissone.keglActivities;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.apis.ApiBase;
import com.jalvilin.kissone.apis.ApiKegl;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.GameLoadingView;
import com.jalvilin.kissone.dataModels.GameDeviceInfo;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.KeglResultInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.enums.GameControlType;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.managers.AppManager;
import com.jalvilin.kissone.managers.GameSettingManager;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.kissone.tools.ScreenObserver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Handles clicks itself only for the back button. All page-to-native calls arrive through the
 * JavascriptInterface methods below.
 */
public class KeglGameActivity extends WSBaseActivity implements View.OnClickListener {
    private GameInfo gameInfo;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private JSONObject webParameters;
    private int currentADC = 1023;
    private ObjectAnimator animator;
    private boolean acceptADC = false;
    private CustomTimer customTimer;
    /**
     * Stays 0 until the page calls keglGameChange. While it is 0, every device reading closes the
     * device and stops the game instead of reaching the page.
     */
    private int gameType;
    /**
     * Cycles 0 to 3 across readings so that onUpdateADC forwards one reading in four.
     */
    private int testCount;
    /**
     * Set by the screen observer and by the app background broadcast. While true, readings close
     * the device instead of being forwarded.
     */
    private boolean isScreenOff;
    /**
     * Either 0 or 1, recording whether sendMada has switched the device on. Commands are sent only
     * when it changes, so one reading stream gives one on and one off per transition.
     */
    private int isTouch;
    private GameDeviceInfo gameDeviceInfo;

    private View backBtn;
    private TextView naviTitleTV;
    private WebView webView;
    private ProgressBar progressView;
    private GameLoadingView loadingView;
    private TextView adcTV;
    private ScreenObserver screenObserver;
    private ApiKegl apiKegl;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kegl_game_web);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initViews must run first: it reads gameInfo and gameDeviceInfo from the intent, which
        // later readings and sendMada depend on.
        initViews();
        addNotifications();
        startListenScreen();
    }

    /**
     * On Android P and later the window also extends into the display cutout. The immersive flags
     * hide the status and navigation bars and are reapplied on every resume.
     */
    private void setupFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attribute = getWindow().getAttributes();
            attribute.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attribute);
        }

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupFullScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        naviTitleTV = findViewById(R.id.navi_title_tv);
        adcTV = findViewById(R.id.adc_tv);
        loadingView = findViewById(R.id.loading_view);
        progressView = findViewById(R.id.game_progress_bar);

        // The starting intent must carry a GameInfo under "gameInfo". The next line dereferences
        // it.
        gameInfo = (GameInfo)getIntent().getSerializableExtra("gameInfo");
        gameDeviceInfo = gameInfo.getGameDeviceInfo();
        String url = gameInfo.gameUrl;

        webView = findViewById(R.id.webview);
        webView.loadUrl(ApiBase.rewriteUrl(url));
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        // Makes every @JavascriptInterface method of this activity callable from the page as
        // window.Android.
        webView.addJavascriptInterface(this, "Android");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        // The page and its resources are always fetched from the network, never from the WebView
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(true);

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only http and https links navigate inside the WebView. Any other scheme, such as
            // "tel:", is cancelled by returning true and goes nowhere.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageLoadFinished();
                }
            }, 5L);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("webview", "progress:" + newProgress);
            updateProgress(newProgress);
        }
    };

    private void pageLoadFinished() {
    }

    private void rightButtonClick() {
        webView.reload();
    }

    private void updateProgress(int p) {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.updateProgress1(p);
    }

    /**
     * Releases in reverse of setup: the WebView, the screen observer, the broadcast receiver, and
     * finally a close command to the device.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        webView = null;
        screenObserver.stopObserver();
        removeNotifications();
        BluetoothControl.getInstance().sendCloseDevice();
    }

    /**
     * This is called from the page on the WebView's JavaScript thread, not the main thread, so the
     * title is set on the main thread. An unrecognized name leaves gameType as it was and sets the
     * title to the train suffix alone.
     */
    @JavascriptInterface
    public void keglGameChange(String trainString) {
        String trainName = "";
        String title;
        try {
            if (trainString.equals("train1")) {
                trainName = getString(R.string.kegl_game1);
                gameType = 1;
            } else if (trainString.equals("train2")) {
                trainName = getString(R.string.kegl_game2);
                gameType = 2;
            } else if (trainString.equals("train3")) {
                trainName = getString(R.string.kegl_game3);
                gameType = 3;
            }
            title = trainName + getString(R.string.train);
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    naviTitleTV.setText(title);
                    naviTitleTV.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception exception) {
        }
    }

    /**
     * Called from the page with JSON holding objects "train1", "train2" and "train3", each with
     * int "score" and "time". Malformed JSON or any missing key throws inside the try, and nothing
     * is submitted.
     */
    @JavascriptInterface
    public void keglGameFinished(String gameResultString) {
        try {
            JSONObject resultJsonObject = new JSONObject(gameResultString);
            JSONObject game1JsonObject = resultJsonObject.getJSONObject("train1");
            JSONObject game2JsonObject = resultJsonObject.getJSONObject("train2");
            JSONObject game3JsonObject = resultJsonObject.getJSONObject("train3");

            int score1 = game1JsonObject.getInt("score");
            int game1Duration = game1JsonObject.getInt("time");

            int score2 = game2JsonObject.getInt("score");
            int game2Duration = game2JsonObject.getInt("time");

            int score3 = game3JsonObject.getInt("score");
            int game3Duration = game3JsonObject.getInt("time");

            // For example, times of 60, 90 and 30 give a duration of 180.
            int durationSum = game1Duration + game2Duration + game3Duration;

            KeglResultInfo resultInfo = new KeglResultInfo();
            resultInfo.score1 = score1;
            resultInfo.score2 = score2;
            resultInfo.score3 = score3;
            resultInfo.duration = durationSum;

            submitTodayTrainInfo(resultInfo);
        } catch (Exception exception) {
        }
    }

    @JavascriptInterface
    public void resLoadProgress(String pS) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                float p = Float.parseFloat(pS);
                loadingView.updateProgress2((int)(p * 100));
                Log.d("webview p", pS);
            }
        });
    }

    @JavascriptInterface
    public void resLoadSuccess(String s) {
        Log.d("webview", "resLoadSuccess");
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
                didLoadWeb();
            }
        });
        // The back position and train data are sent one second after the page reports its
        // resources loaded, unless the screen has been left by then.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    submitBackPosition();
                }
            }
        }, 1000);
    }

    @JavascriptInterface
    public void resLoadFail(String s) {
        Log.d("webview", "resLoadFail");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == backBtn.getId()) {
            finish();
        }
    }

    /**
     * Unregisters any earlier receiver first, so repeated calls leave only one registered. On the
     * first call the manager is still null and nothing is removed.
     */
    private void addNotifications() {
        removeNotifications();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("kUpdateADCNotification");
        filter.addAction("kAppInOutNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reading without the "adc" extra arrives as 0, the strongest value, which is
                // level 4 in game 1.
                if (intent.getAction().equals("kUpdateADCNotification")) {
                    int ADC = intent.getIntExtra("adc", 0);
                    onUpdateADC(ADC);
                } else if (intent.getAction().equals("kAppInOutNotification")) {
                    boolean isEnterBackground = intent.getBooleanExtra("isEnterBackground", false);
                    appEnterBackground(isEnterBackground);
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Entering the background marks the screen off and stops the game at once. Returning clears
     * the flag, so readings are forwarded again.
     */
    private void appEnterBackground(boolean isEnterBackground) {
        isScreenOff = isEnterBackground;
        if (isEnterBackground) {
            stopKeglGame();
        }
    }

    private void removeNotifications() {
        acceptADC = false;
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Readings are either refused (screen off or no game chosen: close device, reset isTouch, send
     * level 0) or throttled. The forwarded ones are mapped to a level and progress, sent to the
     * page, and used to switch the device.
     */
    private void onUpdateADC(int ADC) {
        Log.d("adc", "onUpdateADC:" + ADC);
        if (isScreenOff || gameType == 0) {
            BluetoothControl.getInstance().sendCloseDevice();
            isTouch = 0;
            stopKeglGame();
            return;
        }
        try {
            if (webParameters == null) {
                webParameters = new JSONObject();
            }
            // only every fourth reading is forwarded to the page
            if (testCount == 3) {
                testCount = 0;
            } else {
                testCount++;
                return;
            }

            // For example, adc 300 in game 1 gives level 3 and progress 1 - (300 - 100) / 900,
            // about 0.778.
            int adcLevel = getADCLevel(ADC);
            float p = getADCProgress(ADC);

            webParameters.put("adcLevel", adcLevel);
            webParameters.put("progress", p);
            // The parameters object is reused across readings, so each call overwrites both keys
            // in place.
            String resultString = String.format("submitKeglADCLevel('%s')", webParameters.toString());
            webView.evaluateJavascript(resultString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {

                }
            });

            // Level 0 after a non-zero level closes the device once. A non-zero level after 0
            // starts it once at strength 80. Repeated readings at the same state send nothing.
            if (adcLevel == 0) {
                if (isTouch == 1) {
                    isTouch = 0;
                    BluetoothControl.getInstance().sendCloseDevice();
                }
            } else {
                if (isTouch == 0) {
                    isTouch = 1;
                    sendMada(80);
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Acts only when the intent's "gameId" extra is 2; a missing extra reads as 0 and does
     * nothing. It reuses the shared parameters, so "progress" keeps the value from the last
     * forwarded reading while "adcLevel" is forced to 0.
     */
    private void stopKeglGame() {
        int gameId = getIntent().getIntExtra("gameId", 0);
        if (gameId == 2) {
            if (webParameters == null) {
                webParameters = new JSONObject();
            }
            BluetoothControl.getInstance().sendCloseDevice();
            try {
                webParameters.put("adcLevel", 0);
                String resultString = String.format("submitKeglADCLevel('%s')", webParameters.toString());
                webView.evaluateJavascript(resultString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                    }
                });
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Created lazily on first use and then kept for the life of the activity.
     */
    public ApiKegl getApiKegl() {
        if (apiKegl == null) {
            apiKegl = new ApiKegl(this);
        }
        return apiKegl;
    }

    /**
     * Called from the page's JavaScript thread. Posting after 100 ms moves the request and its
     * loading indicator onto the main handler.
     */
    private void submitTodayTrainInfo(KeglResultInfo resultInfo) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didSubmitTodayTrainInfo(resultInfo);
            }
        }, 100L);
    }

    /**
     * totalScore comes from KeglResultInfo.getTotalScore. A null response shows the time-out
     * toast. A non-success code shows the server message if there is one. Only a success goes on
     * to the result screen.
     */
    private void didSubmitTodayTrainInfo(KeglResultInfo resultInfo) {
        Map<String, Integer> params = new HashMap<>();
        params.put("game1Score", resultInfo.score1);
        params.put("game2Score", resultInfo.score2);
        params.put("game3Score", resultInfo.score3);
        params.put("duration", resultInfo.duration);
        params.put("totalScore", resultInfo.getTotalScore());
        showLoading();
        getApiKegl().submitTodayTrainInfo(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData result) {
                stopLoading();
                if (result == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                if (result.code != ResponseData.successCode) {
                    if (result.message != null) {
                        showToast(result.message);
                    }
                    return;
                }
                submitTodayTrainInfoResponse(result.data);
            }
        });
    }

    /**
     * Finishes every activity above index 0 of the app stack, then opens the result screen. For
     * example, with a stack of size 3, indexes 2 and 1 are finished and index 0 stays.
     */
    private void submitTodayTrainInfoResponse(Object data) {
        KeglResultInfo resultInfo = (KeglResultInfo)data;
        Stack<Activity> activityStack = AppManager.getAppManager().getAllActivity();
        for (int i = (activityStack.size() - 1); i > 0; i--) {
            Activity activity = activityStack.get(i);
            activity.finish();
        }

        showKeglResultActivity(resultInfo);
    }

    private void showKeglResultActivity(KeglResultInfo info) {
        Intent intent = new Intent(this, KeglTrainResultActivity.class);
        intent.putExtra("resultInfo", info);
        startActivity(intent);
    }

    /**
     * Posting lets this and stopLoading be called from any thread.
     */
    private void showLoading() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void stopLoading() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * stopTimer clears the field, so a new CustomTimer is built on every call. Each callback
     * closes the device.
     */
    private void startTimer() {
        stopTimer();
        if (customTimer == null) {
            customTimer = new CustomTimer(1000, false);
            customTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }
        customTimer.startTimer(true);
    }

    private void timeReach() {
        BluetoothControl.getInstance().sendCloseDevice();
    }

    private void stopTimer() {
        if (customTimer != null) {
            customTimer.stopTimer();
            customTimer = null;
        }
    }

    /**
     * Any value at or above 900 is level 0. Lower values give higher levels. Game 1 splits below
     * 900 into four bands: under 256 is 4, 256 to 511 is 3, 512 to 767 is 2, 768 to 899 is 1. Game
     * 2 uses three: under 341 is 3, 341 to 681 is 2, 682 to 899 is 1. Any other game type gives 1
     * below 900.
     */
    private int getADCLevel(int adc) {
        if (adc >= 900) {
            return 0;
        }

        if (gameType == 1) {
            if (adc < 256) {
                return 4;
            } else if (adc >= 256 && adc < 512) {
                return 3;
            } else if (adc >= 512 && adc < 768) {
                return 2;
            }
            return 1;
        } else if (gameType == 2) {
            if (adc < 341) {
                return 3;
            } else if (adc >= 341 && adc < 682) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * The null check makes repeated calls register only one observer. onDestroy relies on it being
     * set here.
     */
    public void startListenScreen() {
        if (screenObserver == null) {
            screenObserver = new ScreenObserver(this);
            screenObserver.startObserver(new ScreenObserver.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    Log.d("screen", "onScreenOn");
                }

                @Override
                public void onScreenOff() {
                    Log.d("screen", "onScreenOff");
                    didScreenOff();
                }

                @Override
                public void onUserPresent() {
                    Log.d("screen", "onUserPresent");
                    didUserPresent();
                }
            });
        }
    }

    /**
     * Marks the screen off so later readings close the device. For a "gameId" extra of 4 it also
     * sends a stop command right away.
     */
    private void didScreenOff() {
        isScreenOff = true;
        int gameId = getIntent().getIntExtra("gameId", 0);
        if (gameId == 4) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    /**
     * The flag clears only when the user unlocks, not when the screen merely turns on.
     */
    private void didUserPresent() {
        isScreenOff = false;
    }

    /**
     * Maps 100 to 1 and 1000 to 0 linearly, but values at or above 900 return 0. So 550 gives 0.5,
     * 899 gives about 0.112, and values under 100 exceed 1 (0 gives about 1.111).
     */
    private float getADCProgress(int adc) {
        if (adc >= 900) {
            return 0;
        }
        float minAdc = 100;
        float maxAdc = 1000;
        float rate = (adc - minAdc) / (maxAdc - minAdc);
        return 1 - rate;
    }

    private void didLoadWeb() {
        setAndroidNativeLightStatusBar(true);
    }

    /**
     * Sends the back button's offset of 15 dp and 97 dp as fractions of screen width and height.
     * For example, 45 px on a 1080 px wide screen gives 0.041667. Locale.US keeps a decimal point
     * rather than a comma, since the comma separates the two values.
     */
    private void submitBackPosition() {
        float xPX = Dimen.dpToPixel(15);
        float yPX = Dimen.dpToPixel(97);
        float xP = xPX / Dimen.screenWidth();
        float yP = yPX / Dimen.screenHeight();

        String position = String.format(Locale.US, "%f,%f", xP, yP);
        String result = String.format("submitBackPosition('%s')", position);
        if (webView != null) {
            webView.evaluateJavascript(result, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                }
            });
        }

        // Only game id 6 from the GameInfo (not the intent extra) also receives the configured
        // train counts.
        if (gameInfo != null && gameInfo.gameId == 6) {
            String trainJson = getTrainJsonString();
            String trainResult = String.format("submitKeglTrainData('%s')", trainJson);
            webView.evaluateJavascript(trainResult, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                }
            });
        }
    }

    /**
     * Builds {"train1":n1,"train2":n2,"train3":n3} from the saved train settings. A JSON failure
     * yields an empty string.
     */
    private String getTrainJsonString() {
        KeglTrainInfo trainInfo = GameSettingManager.getInstance().getTrainInfo();
        int game1Count = trainInfo.getGame1Count();
        int game2Count = trainInfo.getGame2Count();
        int game3Count = trainInfo.getGame3Count();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("train1", game1Count);
            jsonObject.put("train2", game2Count);
            jsonObject.put("train3", game3Count);
            return jsonObject.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Shake and Xi both use sendControl1, Choucha uses sendControl2, and All sends the same
     * strength to both channels. Any other control type sends nothing.
     */
    private void sendMada(int progress) {
        if (gameDeviceInfo.gameControlType == GameControlType.GameControlTypeShake.getCode()) {
            BluetoothControl.getInstance().sendControl1(progress);
        } else if (gameDeviceInfo.gameControlType == GameControlType.GameControlTypeXi.getCode()) {
            BluetoothControl.getInstance().sendControl1(progress);
        } else if (gameDeviceInfo.gameControlType == GameControlType.GameControlTypeChoucha.getCode()) {
            BluetoothControl.getInstance().sendControl2(progress);
        } else if (gameDeviceInfo.gameControlType == GameControlType.GameControlTypeAll.getCode()) {
            BluetoothControl.getInstance().sendControlBoth(progress, progress);
        }
    }
}
