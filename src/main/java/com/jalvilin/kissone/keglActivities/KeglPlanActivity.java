/*
 * Entry screen for the plan flow: it shows the signed-in user's avatar in the navigation bar and
 * opens KeglMakePlanActivity when the ok button is tapped.
 */
package com.jalvilin.kissone.keglActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.customViews.customViews.KeglNavigationBar;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;

public class KeglPlanActivity extends WSBaseActivity implements View.OnClickListener{
    private KeglNavigationBar navigationBar;
    private View okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kegl_plan);

        initViews();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.mListener = new KeglNavigationBar.KeglNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

        // Called from initViews, after navigationBar has been assigned, because updateUserInfo
        // writes to it.
        updateUserInfo();
    }

    private void updateUserInfo() {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        // With no stored user the default avatar is not set either; the bar is left as the layout
        // defines it.
        if (userInfo != null) {
            navigationBar.setRightImageUrl(userInfo.headUrl, R.mipmap.avartar_default);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tap starts a new questionnaire, so tapping twice puts two question screens on the
        // stack.
        Intent intent = new Intent(this, KeglMakePlanActivity.class);
        startActivity(intent);
    }
}
