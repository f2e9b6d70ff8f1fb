/*
 * Shows the static activity_question screen under a transparent, untitled navigation bar with the
 * navi_back2 back icon. The status bar is switched out of light mode before the views are set up.
 * The back button finishes the activity and the right button does nothing.
 */
package com.jalvilin.kissone;

import android.os.Bundle;
import android.view.View;

import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;

public class QuestionActivity extends WSBaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        setAndroidNativeLightStatusBar(false);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navi_bar = findViewById(R.id.navi_bar);
        navi_bar.setTitle("");
        navi_bar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navi_bar.setLeftImageResId(R.mipmap.navi_back2);
        navi_bar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };

    }

}
