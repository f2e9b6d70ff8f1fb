/*
 * Home screen of an active plan: it shows the user's avatar and how many users played this week,
 * loaded from ApiKegl. The start button opens KeglGameActivity with the GameInfo from
 * GameSettingManager. The my-plan button opens KeglPlanedActivity in done-plan mode with the
 * KeglTrainInfo stored there, which KeglPlanedActivity saves when a plan is submitted.
 */
package com.jalvilin.kissone.keglActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.apis.ApiKegl;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.KeglNavigationBar;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.managers.GameSettingManager;

import java.util.HashMap;

public class KeglReadyTrainActivity extends WSBaseActivity implements View.OnClickListener {
    private KeglNavigationBar navigationBar;
    private View startBtn;
    private View myPlanBtn;
    private ApiKegl apiKegl;
    private TextView countTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kegl_ready_train);

        initViews();

        // Runs after initViews so countTV exists when the response arrives.
        getWeekPlayUserCount();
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

        startBtn = findViewById(R.id.start_btn);
        startBtn.setOnClickListener(this);

        myPlanBtn = findViewById(R.id.my_plan_btn);
        myPlanBtn.setOnClickListener(this);

        countTV = findViewById(R.id.count_tv);

        updateUserInfo();

        // Shows a count of 0 until the request answers, so the label is never left as the raw
        // placeholder.
        updateWeekCount(0);
    }

    private void updateUserInfo() {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        if (userInfo != null) {
            navigationBar.setRightImageUrl(userInfo.headUrl, R.mipmap.avartar_default);
        }
    }

    @Override
    public void onClick(View v) {
        if (startBtn.getId() == v.getId()) {
            startButtonClick();
        } else if (myPlanBtn.getId() == v.getId()) {
            myPlanButtonClick();
        }
    }

    private void startButtonClick() {
        GameSettingManager gameSettingManager = GameSettingManager.getInstance();
        GameInfo info = gameSettingManager.getGameInfo();

        Intent intent = new Intent(this, KeglGameActivity.class);
        intent.putExtra("gameInfo", info);
        startActivity(intent);
    }

    private void myPlanButtonClick() {
        GameSettingManager gameSettingManager = GameSettingManager.getInstance();
        // Reads the plan that KeglPlanedActivity stored after a successful submit; the flag true
        // makes that screen load the latest result.
        KeglTrainInfo trainInfo = gameSettingManager.getTrainInfo();

        Intent intent = new Intent(this, KeglPlanedActivity.class);
        intent.putExtra("trainInfo", trainInfo);
        intent.putExtra("isDonePlaned", true);
        startActivity(intent);
    }

    public ApiKegl getApiKegl() {
        // Created on first use and reused after that.
        if (apiKegl == null) {
            apiKegl = new ApiKegl(this);
        }

        return apiKegl;
    }

    private void getWeekPlayUserCount() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        getApiKegl().getWeekPlayUserCount(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Unlike the other requests, a failure code shows no message; the label just keeps
                // its current count.
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                } else {
                    if (responseData.code == ResponseData.successCode) {
                        getWeekPlayUserCountResponse(responseData.data);
                    }
                }
            }
        });
    }

    private void getWeekPlayUserCountResponse(Object data) {
        // Unboxing requires data to be a non-null Integer; a null throws NullPointerException and
        // another type throws ClassCastException.
        int count = (Integer) data;
        updateWeekCount(count);
    }

    private void updateWeekCount(int count) {
        String countStr = "" + count;
        // The "nn" placeholder is replaced by the count, e.g. 12 puts "12" in its place.
        String title = getString(R.string.kegl_week_count).replace("nn", countStr);
        countTV.setText(title);
    }
}
