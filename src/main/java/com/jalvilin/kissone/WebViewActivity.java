/*
 * Full-screen in-app browser that loads the URL passed in the "webUrl" extra after passing it
 * through ApiBase.rewriteUrl. The page client shows a progress bar for each load and the chrome
 * client updates it and puts the page title in the navigation bar. A HeightProvider watches the
 * soft keyboard and tells the page through JavaScript when it closes. The back button walks the
 * web history before leaving the screen, and the right button reloads.
 */
package com.jalvilin.kissone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalvilin.kissone.apis.ApiBase;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.HeightProvider;

public class WebViewActivity extends WSBaseActivity {
    private WebView webView;
    private CustomNavigationBar navigationBar;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setAndroidNativeLightStatusBar(true);
        initViews();
    }

    /**
     * Shows the progress bar when each page starts loading and hides it when loading finishes.
     */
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
        }
    };

    /**
     * Fills the navigation bar title from the page and advances the progress bar as the page
     * loads.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            navigationBar.setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }
    };

    private void initViews() {
        int btnWidth = Dimen.dpToPixel(24);
        int btnHeight = Dimen.dpToPixel(24);
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setRightImageResId(R.mipmap.toolbar_icon_refresh_btn, btnWidth, btnHeight);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                backButtonClick();
            }

            @Override
            public void rightButtonClick(View v) {
                webView.reload();
            }
        };
        progressBar = findViewById(R.id.progressbar);
        String webUrl = getIntent().getStringExtra("webUrl");
        webView = findViewById(R.id.webview);
        webView.loadUrl(ApiBase.rewriteUrl(webUrl));
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        // JavaScript must be enabled for keyboardHide to call into the page; caching is off so
        // every load fetches fresh content, and pinch zoom works without on-screen zoom buttons.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                Log.d("onHeightChanged", "" + height);
                // A reported height above 100 counts as the keyboard being open; anything at or
                // below 100 counts as closed.
                if (height > 100) {
                    keyboardShow();
                } else {
                    keyboardHide();
                }
            }
        });
    }

    private void keyboardHide() {
        // Calls the page's keyboardHide function with an empty string; the result is ignored.
        String script = String.format("keyboardHide('')");
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    private void keyboardShow() {
    }

    /**
     * Steps back through the web history first and only closes the screen once there is nothing to
     * go back to.
     */
    private void backButtonClick() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void rightButtonClick() {
        webView.reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView to release its resources, and drops the reference.
        webView.destroy();
        webView = null;
    }
}
