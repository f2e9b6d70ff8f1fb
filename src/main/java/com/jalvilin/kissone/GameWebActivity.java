/*
 * Hosts a web game in a full-screen WebView and links it to device output through
 * BluetoothControl. The page calls this activity through the JavaScript object "Android"
 * (updateScore, updateGame, resLoadProgress/Success/Fail, chooseLevel). The activity answers by
 * running page functions such as updateADC, submitPlayRecord, submitUserName and
 * submitBackPosition. ADC readings arrive by local broadcast and are turned into a touch state,
 * which is forwarded to the page and to sendMada only while acceptADC is set; the page's start and
 * over messages toggle that flag. Screen-off and background events set isScreenOff, which replaces
 * output with stop commands. Resume and pause report game enter and exit to the server, and
 * onDestroy tears down the WebView, receiver, screen observer and timers.
 */
package com.jalvilin.kissone;

import android.animation.ObjectAnimator;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvilin.kissone.apis.ApiBase;
import com.jalvilin.kissone.apis.ApiGame;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.GameLoadingView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.GameDeviceInfo;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.enums.GameControlType;
import com.jalvilin.kissone.enums.MadaType;
import com.jalvilin.kissone.enums.MessageType;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.kissone.tools.ScreenObserver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GameWebActivity extends WSBaseActivity implements View.OnClickListener  {

    /**
     * Built in initData from the intent extras; gameId selects game-specific branches throughout
     * the class.
     */
    private GameInfo gameInfo;
    /**
     * Derived from gameInfo; its gameControlType picks which BluetoothControl send method sendMada
     * and updateGame use.
     */
    private GameDeviceInfo gameDeviceInfo;

    private View backBtn;
    private View voiceBtn;
    private ImageView voiceImg;
    /**
     * Toggled by the voice button; the page receives '1' when true and '0' when false.
     */
    private boolean isVoiceClosed;

    private TextView adcTV;

    private GameLoadingView loadingView;
    private ProgressBar progressView;
    private WebView webView;

    private ObjectAnimator animator;
    /**
     * customTimer and actionTimer both call sendStopAll when they fire; actionTimer is rebuilt on
     * each start with a duration supplied by the page.
     */
    private CustomTimer customTimer;                                        //定时器
    private CustomTimer actionTimer;                                        //动作定时器

    /**
     * Set by GAME_START and cleared by GAME_OVER, by some BLOOD_LOSS messages and by
     * removeNotifications; while false, every ADC reading only produces a stop.
     */
    private boolean acceptADC = false;                                     // 是否接收adc
    /**
     * Last old-device reading that changed the touch state, used as the reference for the next
     * drop or rise; starting at 1023 means a first reading of 860 (drop 163 > 150) counts as a
     * touch.
     */
    private int currentADC = 1023;                                          // 当前adc
    /**
     * Last touch state sent to the page; for new devices it holds the raw reported value, so
     * repeats of the same value are ignored.
     */
    private int isTouch;                                                    // 是否接触

    /**
     * Set from the page through chooseLevel; getMoyuIntensity maps it to an output strength for
     * game id 5.
     */
    private int moyuLevel;                                                  // 摸鱼游戏等级

    private ApiGame apiGame;

    private ScreenObserver screenObserver;
    /**
     * Set by screen-off and background events and cleared by user-present or foreground events;
     * while true, ADC and speed input send stop commands instead of output.
     */
    private boolean isScreenOff;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Created lazily and reused for every updateADC payload; the isTouch and adc keys are
     * overwritten on each send.
     */
    private JSONObject webParameters;                                       // web关键参数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_web);
        // Keeps the display on for the whole game so the screen-off path is not triggered by the
        // system timeout.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initData must run first because initViews and the JavaScript callbacks read gameInfo and
        // gameDeviceInfo.
        initData();
        initViews();
        addNotifications();
        startListenScreen();
    }

    @Override
    protected void setAndroidNativeLightStatusBar(boolean dark) {
        setupFullScreen();
    }

    /**
     * On API 28 and later, layout may extend into a short-edge display cutout. The flags hide the
     * status and navigation bars in sticky immersive mode, so a swipe shows the bars only briefly.
     */
    private void setupFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
        }

        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume so the activity is full screen again after returning from
        // another screen.
        setupFullScreen();

        // Each foreground period is reported as one enterGame here and one exitGame in onPause;
        // both responses are ignored.
        enterGame();
    }

    @Override
    protected void onPause() {
        super.onPause();

        exitGame();
    }

    private void initData() {
        // Missing extras leave gameId and logoNameId at 0 and gameUrl null.
        gameInfo = new GameInfo();
        gameInfo.gameId = getIntent().getIntExtra("gameId", 0);
        gameInfo.logoNameId = getIntent().getIntExtra("logoNameId", 0);
        gameInfo.gameUrl = getIntent().getStringExtra("gameUrl");

        // Read once here; later changes to gameInfo do not refresh this field.
        gameDeviceInfo = gameInfo.getGameDeviceInfo();
    }

    private void initViews() {
        //back
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        //voice
        voiceBtn = findViewById(R.id.voice_btn);
        voiceBtn.setOnClickListener(this);
        voiceImg = findViewById(R.id.voice_img);
        //adc
        adcTV = findViewById(R.id.adc_tv);

        int logoNameId = gameInfo.logoNameId;

        loadingView = findViewById(R.id.loading_view);
        progressView = findViewById(R.id.game_progress_bar);

        //Web加载
        String url = getIntent().getStringExtra("gameUrl");
        webView = findViewById(R.id.webview);
        // The URL is read again from the intent and passed through ApiBase.rewriteUrl before
        // loading.
        webView.loadUrl(ApiBase.rewriteUrl(url));
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        // Methods annotated @JavascriptInterface run on a WebView background thread, not the UI
        // thread, which is why the view-touching ones post to MainHandler.
        webView.addJavascriptInterface(this,"Android");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(false);

        // Every load fetches from the network, so a reload always gets fresh game assets.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存

        webSettings.setSupportZoom(true);
        // allows WebView zoom controls:
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // allows the WebView to open new windows
        webSettings.setSupportMultipleWindows(true);
        // Compatibility mode lets an https page load some http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setDomStorageEnabled(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    /**
     * The voice button is only ever made visible here, for game id 7; the icon always mirrors
     * isVoiceClosed.
     */
    private void setupRightBarItem(){
        if(gameInfo.gameId==7) {
            voiceBtn.setVisibility(View.VISIBLE);
        }

        if(isVoiceClosed){
            voiceImg.setBackgroundResource(R.mipmap.voice_close);
        }else {
            voiceImg.setBackgroundResource(R.mipmap.voice_open);
        }
    }

    private void rightButtonClick(){
        webView.reload();
    }

    //加载进度
    private void updateProgress(int p){
        loadingView.setVisibility(View.VISIBLE);
        loadingView.updateProgress1(p);
    }

    @Override
    protected void onDestroy() {
        // webView is nulled after destroy, so later page calls depend on their own isDestroyed or
        // null checks; the device gets a close command and both timers are stopped.
        super.onDestroy();

        webView.destroy();
        webView = null;

        screenObserver.stopObserver();
        removeNotifications();
        BluetoothControl.getInstance().sendCloseDevice();
        stopTimer();
        stopActionTimer();
    }

    @JavascriptInterface
    public void updateScore(String data_json) {
        Log.d("webview", data_json);
        try {

            // Read up front but used only by the BLOOD_LOSS branch.
            int madaType = BluetoothControl.MADA_TYPE();

            JSONObject jsonObject = new JSONObject(data_json);
            int messageType = jsonObject.getInt("type");

            if(messageType== MessageType.GAME_START.getCode()){                                  //游戏开始

                acceptADC = true;

                return;

            }else if(messageType== MessageType.GAME_OVER.getCode()){                             //游戏结束

                acceptADC = false;

                return;

            }else if(messageType== MessageType.GAME_RANK.getCode()){                             //查看排行榜

                // Opens the ranking screen with isFromGame set; this pauses the activity, which
                // triggers exitGame.
                Intent intent = new Intent(GameWebActivity.this, RankingActivity.class);
                intent.putExtra("isFromGame", true);
                startActivity(intent);

                return;

            }else if(messageType== MessageType.SUBMIT_RANK.getCode()){                           //提交排行榜

                // Expects {"data":{"score":n}}; the upload is deferred to the main handler in
                // submitPlayRecord.
                int score = jsonObject.getJSONObject("data").getInt("score");

                submitPlayRecord(score);

                return;
            }else if(messageType == MessageType.ADD_SCORE.getCode()){                            //加分

            }else if(messageType == MessageType.SPRITE_TO_FLOOR.getCode()){

                sendStopAll();

            }else if(messageType == MessageType.BLOOD_LOSS.getCode()){                           //减血

                // Blood loss always stops output, but ADC input is turned off only when the type
                // is neither Xi nor XiAndShake and the game id is not 5; otherwise touch input
                // keeps being read.
                if(madaType!=MadaType.MadaType_Xi.getCode() &&
                        madaType!=MadaType.MadaType_XiAndShake.getCode() &&
                                gameInfo.gameId!=5) {
                    acceptADC = false;
                }

                sendStopAll();
            }else if(messageType == MessageType.SPEED_UPDATE.getCode()){                         //速度改变

                // Speed is a fraction scaled by 100 in sendControlWithSpeed; for example, 0.756
                // becomes 75.
                double speed_d = jsonObject.getJSONObject("data").getDouble("speed");
                sendControlWithSpeed((float) speed_d);
            }
        }catch (Exception e){

        }
    }

    @JavascriptInterface
    public void resLoadProgress(String p){
        // The view update must run on the main thread; p is a fraction string, so "0.42" shows as
        // 42.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int pn = (int) (Float.parseFloat(p)*100);
                loadingView.updateProgress2(pn);
                Log.d("webview p",p);
            }
        });
    }

    @JavascriptInterface
    public void resLoadSuccess(String p1){
        Log.d("webview", "resLoadSuccess");

        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });

        if(isDestroyed()){
            return;
        }

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isDestroyed()){
                    return;
                }

                //游戏位置
                submitBackPosition();

                //游戏用户
                submitUserName();
            }
        }, 1000L);
    }

    @JavascriptInterface
    public void resLoadFail(String p1){
        // Only logged; the loading view stays visible.
        Log.d("webview", "resLoadFail");
    }


    @JavascriptInterface
    public void chooseLevel(String levelString){
        // Parsing and storing happen on the main thread; the level affects only game id 5 through
        // sendMada.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int level = Integer.parseInt(levelString);
                chooseMoyuLevel(level);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==backBtn.getId()){
            // Finishing also runs onPause, so exitGame is reported.
            finish();
            return;
        }

        // Flips the voice state, refreshes the icon, then calls the page's changeVoiceSetting with
        // '1' for closed or '0' for open; the JavaScript result is ignored.
        if(v.getId()==voiceBtn.getId()){
            isVoiceClosed = !isVoiceClosed;

            setupRightBarItem();

            int vs = 0;
            if(isVoiceClosed){
                vs = 1;
            }

            String jsString = String.format("changeVoiceSetting('%d')", vs);
            webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }

    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // pageLoadFinished runs 5 ms after each page finish, on the main handler.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {

                    pageLoadFinished();

                }
            }, 5);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links fall back to default handling, which lets the WebView load
            // them; any other scheme returns true, so that navigation is simply dropped and
            // nothing is opened.
            if(url.startsWith("http://")||url.startsWith("https://")) {
                return super.shouldOverrideUrlLoading(view, url);
            }else{
                return true;
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            Log.d("webview", "progress:"+newProgress);

            updateProgress(newProgress);

        }

    };


    private void pageLoadFinished(){

    }

    private void addNotifications(){
        // Unregisters any earlier receiver first so repeated calls never register twice; on the
        // first call the manager is still null and nothing is removed.
        removeNotifications();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver handles two actions: kUpdateADCNotification with an int "adc" extra
        // (default 0) and kAppInOutNotification with a boolean "isEnterBackground" extra.
        IntentFilter intentFilter = new IntentFilter("kUpdateADCNotification");

        intentFilter.addAction("kAppInOutNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("kUpdateADCNotification")){
                    int adc = intent.getIntExtra("adc",0);
                    onUpdateADC(adc);
                    return;
                }

                if(intent.getAction().equals("kAppInOutNotification")){
                    boolean isEnterBackground = intent.getBooleanExtra("isEnterBackground",false);
                    appEnterBackground(isEnterBackground);
                    return;
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Coming back to the foreground clears isScreenOff; going to the background also resets the
     * game id 2 session through stopKeleGame.
     */
    private void appEnterBackground(boolean enterBackground){
        isScreenOff = enterBackground;

        if(isScreenOff) {
            stopKeleGame();
        }
    }

    private void removeNotifications(){

        // Cleared before unregistering so that no later reading is treated as game input until the
        // page sends GAME_START again.
        acceptADC = false;

        if(localBroadcastManager!=null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Always shows the raw reading. Game ids 4 and 7 stop there. Screen off forces a stop and a
     * game id 2 reset. When input is not accepted, both new and old devices just get a stop.
     */
    private void onUpdateADC(int adc){                                  //adc

        Log.d("adc", "onUpdateADC:"+adc);

        adcTV.setText("输入的adc:"+adc);

        boolean isNewAdc = BluetoothControl.isNewAdc();
        int madaType = BluetoothControl.MADA_TYPE();                    //电击/震动类型

        if(gameInfo.gameId==4 || gameInfo.gameId==7){
            return;
        }

        if(isScreenOff){
            sendStopAll();
            stopKeleGame();
            return;
        }

        if(!acceptADC){                                                 // 是否接收ADC

            if(isNewAdc) {                                              //新设备
                sendStopAll();
                return;
            }else{                                                      //旧设备
                sendStopAll();
                return;
            }
        }else{                                                      //接收Adc

            try {
                if (webParameters == null) {
                    webParameters = new JSONObject();
                }

                // The touch state is taken from the last one sent; only a change causes a page
                // update and an output command.
                int isTouch_now = isTouch;

                // New devices report the touch state directly. An unchanged value returns early; 1
                // drives output at 100, and any other value stops it.
                if(isNewAdc){

                    if(adc == isTouch_now){
                        return;
                    }

                    isTouch = adc;

                    webParameters.put("isTouch", adc);
                    webParameters.put("adc", adc);

                    String jsString = String.format("updateADC('%s')", webParameters.toString());

                    webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });

                    if(adc == 1) {
                        sendMada(100);
                    }else{
                        sendStopAll();
                    }

                }else {

                    // Old devices report a raw level, and touch uses hysteresis. Touch starts when
                    // the level drops from currentADC by more than getADCDelta(currentADC).
                    // Release needs a rise of more than 300 or a reading above 900. From 860, a
                    // reading of 850 (drop 10, delta 80) keeps the state, and 1000 releases
                    // because it is above 900.
                    if(currentADC - adc>getADCDelta(currentADC)){

                        currentADC = adc;

                        isTouch_now = 1;
                    }else if(currentADC - adc<-300 || adc > 900){

                        currentADC = adc;

                        isTouch_now = 0;
                    }

                    Log.d("isTouch", "isTouch:" + isTouch_now);

                    if(isTouch_now!=isTouch) {
                        isTouch = isTouch_now;

                        // The page receives updateADC with {"isTouch":0 or 1,"adc":raw}.
                        webParameters.put("isTouch", isTouch_now);
                        webParameters.put("adc", adc);

                        String jsString = String.format("updateADC('%s')", webParameters.toString());

                        webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });

                        // Game id 2 also sets acceptADC again on release; in every case, touch
                        // drives output at 100 and release sends a stop.
                        if (gameInfo.gameId == 2) {
                            if (isTouch_now == 1) {
                                sendMada(100);
                            } else {
                                acceptADC = true;
                                sendStopAll();
                            }
                        }else{
                            if (isTouch_now == 1) {
                                sendMada(100);
                            } else {
                                sendStopAll();
                            }
                        }
                    }
                }

            }catch (Exception e){
                // A JSON error ends this reading silently without changing output.
                return;
            }
        }
    }

    private void stopKeleGame(){
        // Only game id 2 is reset: output stops and the page gets isTouch false with adc 1024. The
        // isTouch field itself is left unchanged.
        if(gameInfo.gameId==2) {                 //柯乐球停止游戏
            if (webParameters == null) {
                webParameters = new JSONObject();
            }

            sendStopAll();

            try {
                webParameters.put("isTouch", false);
                webParameters.put("adc", 1024);

                String jsString = String.format("updateADC('%s')", webParameters.toString());

                webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });

            }catch (Exception e){
                return;
            }
        }
    }

    private ApiGame getApiGame(){
        // The client is created on first use and reused for enter, exit and record calls.
        if(apiGame==null){
            apiGame = new ApiGame(this);
        }

        return apiGame;
    }

    /**
     * Posts {"gameId": id}; the response is discarded, so failures go unnoticed.
     */
    private void enterGame(){
        int gameId = gameInfo.gameId;

        Map<String, Object> postParams = new HashMap<>();
        postParams.put("gameId", gameId);

        getApiGame().enterGame(postParams, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {

            }
        });
    }

    private void exitGame(){
        int gameId = gameInfo.gameId;

        Map<String, Object> postParams = new HashMap<>();
        postParams.put("gameId", gameId);

        getApiGame().exitGame(postParams, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {

            }
        });
    }

    /**
     * The page call arrives on the bridge thread; the upload starts 100 ms later from the main
     * handler.
     */
    private void submitPlayRecord(int score){
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didSubmitPlayRecord(score);
            }
        }, 100L);
    }

    /**
     * Shows the spinner, posts gameId and score, and always hides the spinner in the response. A
     * null response or any code other than successCode reports '0' to the page; otherwise it
     * reports '1'.
     */
    private void didSubmitPlayRecord(int score){
        int gameId = gameInfo.gameId;

        Map<String, Object> postParams = new HashMap<>();
        postParams.put("gameId", gameId);
        postParams.put("score", score);

        showLoading();

        getApiGame().submitPlayRecord(postParams, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                stopLoading();

                if (responseData == null) {

                    submitPlayRecordSuccess(false);
                    return;
                }

                if (responseData.code != ResponseData.successCode) {

                    submitPlayRecordSuccess(false);
                    return;
                }

                submitPlayRecordSuccess(true);

            }
        });
    }

    /**
     * Skipped once the activity is destroyed, because webView is nulled in onDestroy.
     */
    private void submitPlayRecordSuccess(boolean isSuccess){
        if(isDestroyed()){
            return;
        }

        int vs = 0;
        if(isSuccess){
            vs = 1;
        }

        String jsString = String.format("submitPlayRecord('%d')", vs);
        webView.evaluateJavascript(jsString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Both spinner helpers post to the main handler, so they can be called from the network
     * callback thread.
     */
    private void showLoading(){
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void stopLoading(){
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void startTimer(){                                          //启动定时器

        stopTimer();

        if(customTimer==null){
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

    private void timeReach(){                                           //定时时间到达，发送停止指令
        sendStopAll();
    }

    /**
     * Does nothing when no timer exists; the field is cleared so the next start builds a new
     * timer.
     */
    private void stopTimer(){                                           //停止定时器
        if(customTimer!=null){
            customTimer.stopTimer();
            customTimer = null;
        }
    }

    /**
     * Allowed drop before a touch counts, smaller at lower levels. The exact values 1000, 800, 500
     * and 200 fall through to 5; for example, 1001 gives 150 but 1000 gives 5.
     */
    private int getADCDelta(int adc){

        if(adc>1000){
            return 150;
        }else if(adc<1000&&adc>800){
            return 80;
        }else if(adc<800&&adc>500){
            return 30;
        }else if(adc<500&&adc>200){
            return 10;
        }else {
            return 5;
        }
    }

    /**
     * The observer is created only once. Screen-off sets isScreenOff, and only user-present clears
     * it; a plain screen-on event only logs.
     */
    public void startListenScreen() {                                   //监听屏幕亮灭

        if(screenObserver==null) {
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

    private void didScreenOff(){                                        //息屏

        isScreenOff = true;

        // Game id 4 ignores ADC input, so it gets a direct stop here; other games are stopped on
        // their next input.
        if(gameInfo.gameId==4) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    private void didUserPresent(){                                      //亮屏

        isScreenOff = false;

    }

    /**
     * Only game id 4 receives the account user name through the page's submitUserName. The voice
     * button is then set up for every game, so it appears after resources finish loading.
     */
    private void submitUserName(){

        if(gameInfo.gameId==4) {                                        //传递用户名

            String name = AccountManager.getInstance().getUserInfo(GameWebActivity.this).userName;

            String jsString = String.format("submitUserName('%s')", name);
            webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }

        setupRightBarItem();
    }

    private void submitBackPosition(){                                     //返回按钮位置

        // Sends the back button's position as fractions of the screen, formatted with Locale.US so
        // the decimal separator is always a dot. If dpToPixel gives 45 and 291 on a 1080x2340
        // screen, the page receives "0.041667,0.124359".
        float x = Dimen.dpToPixel(15);
        float y = Dimen.dpToPixel(97);

        float x_p = (x/ Dimen.screenWidth());
        float y_p = (y/Dimen.screenHeight());

        String position = String.format(Locale.US, "%f,%f",x_p,y_p);

        String jsString = String.format("submitBackPosition('%s')", position);

        if(webView!=null) {
            webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }
    }

    /**
     * While the screen is off, the device gets sendStop instead of any speed output.
     */
    private void sendControlWithSpeed(float speed){
        if(isScreenOff){
            BluetoothControl.getInstance().sendStop();
            return;
        }

        // Truncated toward zero, so 0.999 becomes 99.
        int sdata = (int) (speed*100);

        sendMada(sdata);
    }

    private void sendMada(int sdata){

        int sdata0 = sdata;

        // Game id 5 replaces any nonzero strength with the chosen level's strength; for example,
        // level 2 turns 100 into 70. Zero stays zero, so stops still pass through.
        if(gameInfo.gameId==5){
            sdata0 = 0;
            if(sdata!=0) {
                sdata0 = getMoyuIntensity();
            }
        }

        // Shake and Xi use sendControl1, Choucha uses sendControl2, and All sends the same value
        // on both channels. Any other control type sends nothing, including a stop.
        if(gameDeviceInfo.gameControlType==GameControlType.GameControlTypeShake.getCode()){

            BluetoothControl.getInstance().sendControl1(sdata0);

        }else if(gameDeviceInfo.gameControlType==GameControlType.GameControlTypeXi.getCode()){

            BluetoothControl.getInstance().sendControl1(sdata0);

        }else if(gameDeviceInfo.gameControlType==GameControlType.GameControlTypeChoucha.getCode()){

            BluetoothControl.getInstance().sendControl2(sdata0);

        }else if(gameDeviceInfo.gameControlType==GameControlType.GameControlTypeAll.getCode()){

            BluetoothControl.getInstance().sendControlBoth(sdata0, sdata0);
        }
    }

    @JavascriptInterface
    public void updateGame(String data_json){
        try {
            Log.d("updateGame", "updateGame:"+data_json);

            int controlType = gameDeviceInfo.gameControlType;

            JSONObject jsonObject = new JSONObject(data_json);

            float x = (float) jsonObject.getDouble("x");
            float y = (float) jsonObject.getDouble("y");
            boolean isDrag = jsonObject.getBoolean("isDraging");

            int timer = 0;
            if(jsonObject.has("duration")) {
                timer = jsonObject.getInt("duration");
            }

            // Positions are scaled by 100 and truncated; for example, x 0.5 and y 0.25 give 50 and
            // 25, and only the All type uses y.
            int data1 = (int) (x * 100);
            int data2 = (int) (y * 100);

            // Releasing sends nothing immediately; the action timer stops output after the
            // duration, which is 0 when absent.
            if (!isDrag) {
                startActionTimer(timer);
                return;
            }

            if(controlType==GameControlType.GameControlTypeShake.getCode()){

                BluetoothControl.getInstance().sendControl1(data1);

            }else if(controlType==GameControlType.GameControlTypeXi.getCode()){

                BluetoothControl.getInstance().sendControl1(data1);

            }else if(controlType==GameControlType.GameControlTypeChoucha.getCode()){

                BluetoothControl.getInstance().sendControl2(data1);

            }else if(controlType==GameControlType.GameControlTypeChoucha.getCode()){

                BluetoothControl.getInstance().sendControl2(data1);

            }else if(controlType==GameControlType.GameControlTypeAll.getCode()){

                BluetoothControl.getInstance().sendControlBoth(data1, data2);
            }

        }catch (Exception e){
            return;
        }
    }

    private void chooseMoyuLevel(int level){

        moyuLevel = level;
    }

    /**
     * Levels 1, 2 and 3 map to 40, 70 and 100; any other value, including the initial 0, gives 0.
     */
    private int getMoyuIntensity(){

        if(moyuLevel==1){
            return 40;
        }else if(moyuLevel==2){
            return 70;
        }else if(moyuLevel==3){
            return 100;
        }else{
            return 0;
        }
    }

    /**
     * Stopping goes through sendMada with 0, so it follows the same control-type routing.
     */
    private void sendStopAll(){
        sendMada(0);
    }

    /**
     * Any pending action timer is stopped first, so only the latest release schedules a stop and a
     * new release restarts the wait.
     */
    private void startActionTimer(int timer){                           //启动定时器

        stopActionTimer();

        if(actionTimer==null){
            actionTimer = new CustomTimer(timer, false);
            actionTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    actionTimeReach();
                }
            };
        }

        actionTimer.startTimer(true);
    }

    private void actionTimeReach(){                                           //定时时间到达，发送停止指令
        sendStopAll();
    }

    /**
     * Stops and discards the action timer; called before each restart and in onDestroy.
     */
    private void stopActionTimer(){                                           //停止定时器
        if(actionTimer!=null){
            actionTimer.stopTimer();
            actionTimer = null;
        }
    }
}
