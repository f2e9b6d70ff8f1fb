/*
 * Shows the first screen for adding a device. It registers itself with the AppManager singleton
 * and shows a transparent navigation bar whose back button finishes it. Tapping the OK button
 * opens the device search screen.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.managers.AppManager;

public class AddDeviceActivity extends WSBaseActivity implements View.OnClickListener {

    private View okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        AppManager.getAppManager().addActivity(this);

        initViews();
    }

    private void initViews() {

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {
            }
        };

        okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The view ids are compared because this activity listens only to okBtn; a click from any
        // other view is ignored.
        if (okBtn.getId() == v.getId()) {
            startActivity(new Intent(this, SearchDevicesActivity.class));
        }
    }
}
