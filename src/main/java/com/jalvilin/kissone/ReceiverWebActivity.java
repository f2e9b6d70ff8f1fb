/*
 * Hosts a web control page in a WebView and passes what the page reports to the current Bluetooth
 * device through BluetoothControl. The page URL comes from the "webUrl" Intent extra. After each
 * page finishes loading, updateWebList calls the page's appCallJS with the user's token and id and
 * the device's madaCount and madaType. The page calls back through the "Android" JavaScript
 * interface. Each entry point reposts its work to the main thread, where the JSON is parsed and
 * turned into shape, slider, stop or quit actions. Stopping the activity sends a close command to
 * the device.
 */
package com.jalvilin.kissone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;

import org.json.JSONObject;

import java.util.Locale;

public class ReceiverWebActivity extends WSBaseActivity {
    private CustomNavigationBar navigationBar;

    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Last flow value sent on channel 1, already rounded to two decimals. It starts at 0, so an
     * incoming 0 is only sent after a nonzero value.
     */
    private float mFlowProgress;
    /**
     * Last aixin value sent on channel 2, kept the same way as mFlowProgress.
     */
    private float mAixinProgress;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setAndroidNativeLightStatusBar(true);
        initViews();
    }

    protected void onStop() {
        super.onStop();
        // The device is closed every time the activity leaves the foreground, not only when it is
        // destroyed.
        stopVibrate();
    }

    private void initViews() {
        int size24 = Dimen.dpToPixel(24);
        int height24 = Dimen.dpToPixel(24);
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setRightImageResId(R.mipmap.toolbar_icon_refresh_btn, size24, height24);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                backButtonClick();
            }

            @Override
            public void rightButtonClick(View sender) {
                webView.reload();
            }
        };

        progressBar = findViewById(R.id.progressbar);

        String url = getIntent().getStringExtra("webUrl");
        webView = findViewById(R.id.webview);
        webView.loadUrl(url);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        // 设置此属性，可任意比例缩放
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface on this activity can be reached from page
        // scripts, under the name window.Android.
        webView.addJavascriptInterface(this, "Android");
        // Every load goes to the network and does not read the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 支持缩放，默认为true。是下面那个的前提。
        settings.setSupportZoom(true);
        // 设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.setBuiltInZoomControls(true);
        // 隐藏原生的缩放控件
        settings.setDisplayZoomControls(false);

    }

    private void backButtonClick() {
        // Back first moves through the page history and finishes the activity only when there is
        // no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void rightButtonClick() {
        webView.reload();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            // Runs once for each finished load, reloads included. The 5 ms delay moves the push
            // out of the onPageFinished callback.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateWebList();
                }
            }, 5);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The bar title follows the title of the current page.
            navigationBar.setTitle(title);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }
    };

    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        // Cleared after destroy so the WebView instance is no longer referenced.
        webView = null;
    }

    @JavascriptInterface
    public void updateShapeInfo(final String info) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                onUpdateShapeInfo(info);
            }
        });
    }

    @JavascriptInterface
    public void updateSliderInfo(final String info) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                onUpdateSliderInfo(info);
            }
        });
    }

    @JavascriptInterface
    public void updateIsPlaying(final String info) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                onUpdateIsPlaying(info);
            }
        });

    }

    @JavascriptInterface
    public void webViewQuit(final String info) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                onWebViewQuit();
            }
        });

    }

    /**
     * Expects {"item1":int,"item2":int}. Each index becomes an intensity of 0.2 × (index + 1), so
     * item1 = 2 gives 0.6, which is 60%. A two-motor device gets both values, a one-motor device
     * gets only item1, and any other madaCount sends nothing. Bad JSON or a missing key is
     * silently ignored.
     */
    private void onUpdateShapeInfo(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            int item1 = jsonObject.getInt("item1");
            int item2 = jsonObject.getInt("item2");

            BTDeviceInfo btDeviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
            if (btDeviceInfo.madaCount == 2) {
                int percent1 = (int) (getIntensity(item1) * 100);
                int percent2 = (int) (getIntensity(item2) * 100);
                BluetoothControl.getInstance().sendControlBoth(percent1, percent2);
            } else if (btDeviceInfo.madaCount == 1) {
                int percent = (int) (getIntensity(item1) * 100);
                BluetoothControl.getInstance().sendControl1(percent);
            }
        } catch (Exception e) {
        }
    }

    private void onUpdateSliderInfo(String info) {
        try {
            JSONObject jsonObj = new JSONObject(info);
            // Both sliders are read as doubles from the keys flowProgress and aixinProgress.
            float progress1 = (float) jsonObj.getDouble("flowProgress");
            float progress2 = (float) jsonObj.getDouble("aixinProgress");

            // Rounding to two decimals means a change smaller than about 0.005 produces no new
            // command.
            float newFlowProgress = twoPointIntensity(progress1);
            float newAixinProgress = twoPointIntensity(progress2);

            boolean sendFlag = false;
            if (mFlowProgress != newFlowProgress) {
                sendFlag = true;
                mFlowProgress = newFlowProgress;
                int percent = (int) (mFlowProgress * 100);
                BluetoothControl.getInstance().sendControl1(percent);
            }

            if (mAixinProgress != newAixinProgress) {
                mAixinProgress = newAixinProgress;
                int percent = (int) (mAixinProgress * 100);
                // If channel 1 was sent in this same call, channel 2 follows 100 ms later, so the
                // two commands are not sent back to back.
                if (sendFlag) {
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothControl.getInstance().sendControl2(percent);
                        }
                    }, 100);
                } else {
                    BluetoothControl.getInstance().sendControl2(percent);
                }
            }
        } catch (Exception e) {
        }
    }

    private void onUpdateIsPlaying(String info) {
        try {
            JSONObject jsonObj = new JSONObject(info);
            boolean isPlaying = jsonObj.getBoolean("isPlaying");
            // Only isPlaying false has an effect (the device is closed); true is ignored.
            if (!isPlaying) {
                stopVibrate();
            }
        } catch (Exception e) {
        }
    }

    private void onWebViewQuit() {
        showToast(getString(R.string.remote_end_control));
        // Shows the toast first and finishes 2000 ms later.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private void updateWebList() {
        // User and device info are read fresh on every page load.
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        BTDeviceInfo btDeviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", userInfo.yunxinToken);
            jsonObject.put("userId", userInfo.yunxinUserId);
            jsonObject.put("madaCount", btDeviceInfo.madaCount);
            jsonObject.put("madaType", btDeviceInfo.madaType);
            // pass the JSON text as a properly escaped JS string literal
            String jsStr = String.format("appCallJS(%s)", JSONObject.quote(jsonObject.toString()));
            webView.evaluateJavascript(jsStr, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } catch (Exception e) {
        }

    }

    private float twoPointIntensity(float intensity) {
        // Locale.US keeps '.' as the decimal separator, which Float.parseFloat needs. For example,
        // 0.456 becomes "0.46" and then 0.46. Any result below 0.01, negatives included, becomes
        // 0.
        String str = String.format(Locale.US, "%.2f", intensity);
        float value = Float.parseFloat(str);
        if (value < 0.01) {
            value = 0;
        }
        return value;
    }

    private void stopVibrate() {
        BluetoothControl.getInstance().sendCloseDevice();
    }

    private float getIntensity(int index) {
        // Index 0 gives 0.2 and index 4 gives 1.0. There is no clamping, so larger indexes give
        // values above 1.
        return (float) (0.2 * (index + 1));
    }
}
