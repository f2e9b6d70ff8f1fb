/*
 * Shows a plan passed in through the "trainInfo" and "isDonePlaned" extras, colouring and titling
 * it by plan type and listing the period, the three game counts and the training time. With
 * isDonePlaned false the ok button submits the plan through ApiKegl; when it succeeds the plan is
 * stored in GameSettingManager, every activity above the bottom of the AppManager stack is
 * finished, and KeglReadyTrainActivity opens. With isDonePlaned true the screen loads the latest
 * result when it opens, and ok shows that result. The replan button likewise acts by mode: it
 * opens the prompt screen, or goes back to an existing questionnaire.
 */
package com.jalvilin.kissone.keglActivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.apis.ApiKegl;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.KeglNavigationBar;
import com.jalvilin.kissone.dataModels.KeglResultInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.enums.KeglType;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.managers.AppManager;
import com.jalvilin.kissone.managers.GameSettingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class KeglPlanedActivity extends WSBaseActivity implements View.OnClickListener {
    private KeglNavigationBar navigationBar;
    private MaterialCardView pointView;
    private TextView titleView1;
    private TextView titleView2;
    private TextView titleView3;
    private TextView titleView4;
    private TextView dayTimeTV;
    private TextView buttonTitleTV1;
    private TextView buttonTitleTV2;
    private TextView buttonTitleTV3;

    private TextView okBtnTV;
    private View okBtn;

    private View replanBtn;
    private ApiKegl apiKegl;

    private View loadingView;

    /**
     * Read from the intent in initData and used by setupViews, so it has to come from the caller;
     * nothing here builds it.
     */
    private KeglTrainInfo trainInfo;
    /**
     * Selects the mode that drives the ok label, the ok and replan actions, and whether the latest
     * result is loaded.
     */
    private boolean isDonePlaned;
    /**
     * Stays null until getLastestTrainInfoResponse sets it; only the done-plan mode fills it.
     */
    private KeglResultInfo resultInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kegl_planed);

        initViews();

        initData();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.your_plan_below));
        navigationBar.mListener = new KeglNavigationBar.KeglNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        titleView1 = findViewById(R.id.title_tv1);
        pointView = findViewById(R.id.point_view);
        titleView2 = findViewById(R.id.title_tv2);
        titleView3 = findViewById(R.id.title_tv3);
        titleView4 = findViewById(R.id.title_tv4);
        buttonTitleTV1 = findViewById(R.id.button_title1);
        buttonTitleTV2 = findViewById(R.id.button_title2);
        buttonTitleTV3 = findViewById(R.id.button_title3);
        dayTimeTV = findViewById(R.id.day_time_tv);
        okBtnTV = findViewById(R.id.ok_btn_tv);

        okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

        replanBtn = findViewById(R.id.re_plan_btn);
        replanBtn.setOnClickListener(this);

        loadingView = findViewById(R.id.loading_bar);
    }

    private void initData() {
        trainInfo = (KeglTrainInfo)getIntent().getSerializableExtra("trainInfo");
        isDonePlaned = getIntent().getBooleanExtra("isDonePlaned", false);

        setupViews();
    }

    private void setupViews() {
        int color = getKeglColorId();
        String mainTitle = getKeglText();

        titleView1.setTextColor(color);
        pointView.setCardBackgroundColor(color);
        titleView2.setTextColor(color);

        titleView1.setText(R.string.kegl);
        titleView2.setText(mainTitle);

        // The "nn" placeholder in the resource is replaced by the period, e.g. a period of 56 puts
        // "56" in its place.
        String count = "" + trainInfo.period;
        String totalDay = getString(R.string.total_day).replace("nn", count);
        titleView4.setText(totalDay);

        String  training1 = getString(R.string.kegl_game1);
        String  training2 = getString(R.string.kegl_game2);
        String  training3 = getString(R.string.kegl_game3);

        String titleStr1 = getGameTitle(training1, trainInfo.getGame1Count());
        String titleStr2 = getGameTitle(training2, trainInfo.getGame2Count());
        String titleStr3 = getGameTitle(training3, trainInfo.getGame3Count());

        buttonTitleTV1.setText(titleStr1);
        buttonTitleTV2.setText(titleStr2);
        buttonTitleTV3.setText(titleStr3);

        dayTimeTV.setText(trainInfo.trainTime);

        if (isDonePlaned) {
            okBtnTV.setText(getString(R.string.last_train));
        } else {
            okBtnTV.setText(getString(R.string.done));
        }

        // The result is fetched only in done-plan mode, because only that mode's ok button uses
        // resultInfo.
        if (isDonePlaned) {
            getLastestTrainInfo();
        }
    }

    private int getKeglColorId() {
        if (trainInfo.keglType == KeglType.KeglTypeControl.getCode()) {
            return Color.parseColor("#FD7F9F");
        } else if (trainInfo.keglType == KeglType.KeglTypeBaofa.getCode()) {
            return Color.parseColor("#42FAE7");
        } else if (trainInfo.keglType == KeglType.KeglTypeNaili.getCode()) {
            return Color.parseColor("#FBD825");
        }

        // An unknown type returns 0, which as a colour int is fully transparent, so the title and
        // dot go invisible rather than failing.
        return 0;
    }

    private String getKeglText() {
        if (trainInfo.keglType == KeglType.KeglTypeControl.getCode()) {
            return getString(R.string.kgel_plan1_title);
        } else if (trainInfo.keglType == KeglType.KeglTypeBaofa.getCode()) {
            return getString(R.string.kgel_plan2_title);
        } else if (trainInfo.keglType == KeglType.KeglTypeNaili.getCode()) {
            return getString(R.string.kgel_plan3_title);
        }

        return "";
    }

    private String getGameTitle(String gameTitle, int trainCount) {
        // Joins the game name, the train text, the count and the unit text; for a count of 3 this
        // gives name + train + " 3" + unit.
        return String.format("%s%s %d%s", gameTitle, getString(R.string.train), trainCount, getString(R.string.zu));
    }

    @Override
    public void onClick(View v) {
        if (okBtn.getId() == v.getId()) {
            // resultInfo is passed as it stands; ok is hidden while the fetch runs, but after a
            // failed fetch the value is still null.
            if (isDonePlaned) {
                showKeglResultActivity(resultInfo);
            } else {
                submitPlan();
            }
        } else if (replanBtn.getId() == v.getId()) {
            replanButtonClicked();
        }
    }

    private void replanButtonClicked() {
        if (isDonePlaned) {
            Intent intent = new Intent(this, KeglPromptActivity.class);
            startActivity(intent);
        } else {
            // Index of the questionnaire in AppManager's stack, or -1 when none is there.
            int index = AppManager.getAppManager().getIndexOfActivity(KeglMakePlanActivity.class);
            if (index != -1) {
                Stack<Activity> activityStack = AppManager.getAppManager().getAllActivity();
                // Finishes from the top down to just above the questionnaire; with the stack
                // [Main, Plan, MakePlan, Planed] the index is 2, so only Planed is finished and
                // the earlier answers stay on screen.
                for (int i = activityStack.size() - 1; i > index; i--) {
                    Activity activity = activityStack.get(i);
                    activity.finish();
                }
            } else {
                Intent intent = new Intent(this, KeglMakePlanActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Created on first use and then reused for every request from this screen.
     */
    private ApiKegl getApiKegl() {
        if (apiKegl == null) {
            apiKegl = new ApiKegl(this);
        }

        return apiKegl;
    }

    private void submitPlan() {
        // Uses the base class's loading indicator, not the startLoading/stopLoading pair used for
        // the result fetch.
        showLoading(getString(R.string.waitting));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("keglType", trainInfo.keglType);
        params.put("trainTime", trainInfo.trainTime);
        params.put("period", trainInfo.period);

        getApiKegl().setUserPlan(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideLoading();

                // A null response is treated as a timeout; a failure with no message gives no
                // feedback at all.
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                } else {
                    if (responseData.code == ResponseData.successCode) {
                        setUserPlanResponse(responseData.data);
                    } else {
                        if (responseData.message != null) {
                            showToast(responseData.message);
                        }
                    }
                }
            }
        });
    }

    private void setUserPlanResponse(Object data) {
        GameSettingManager gameSettingManager = GameSettingManager.getInstance();
        // The plan is stored before the stack is cleared, so KeglReadyTrainActivity's my-plan
        // button can read it back.
        gameSettingManager.setTrainInfo(trainInfo);

        Stack<Activity> activityStack = AppManager.getAppManager().getAllActivity();
        // Stops at index 0, so only the bottom activity survives; with [Main, Plan, MakePlan,
        // Planed], Planed, MakePlan and Plan are finished, then the ready screen is opened over
        // Main.
        for (int i = activityStack.size() - 1; i > 0; i--) {
            Activity activity = activityStack.get(i);
            activity.finish();
        }

        showKeglReadyActivity();
    }

    private void showKeglReadyActivity() {
        Intent intent = new Intent(this, KeglReadyTrainActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the ok button while the result loads, so it cannot be tapped before resultInfo is set.
     */
    private void startLoading() {
        loadingView.setVisibility(View.VISIBLE);
        okBtn.setVisibility(View.INVISIBLE);
    }

    private void stopLoading() {
        loadingView.setVisibility(View.INVISIBLE);
        okBtn.setVisibility(View.VISIBLE);
    }

    private void getLastestTrainInfo() {
        startLoading();
        HashMap<String, Object> params = new HashMap<String, Object>();
        getApiKegl().getLastestTrainInfo(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // The button comes back whether the call succeeds or fails.
                stopLoading();

                if (responseData == null) {
                    showToast(R.string.network_time_out);
                } else {
                    if (responseData.code == ResponseData.successCode) {
                        getLastestTrainInfoResponse(responseData.data);
                    } else {
                        if (responseData.message != null) {
                            showToast(responseData.message);
                        }
                    }
                }
            }
        });
    }

    private void getLastestTrainInfoResponse(Object data) {
        // The API layer must deliver a KeglResultInfo as data; any other type throws
        // ClassCastException here.
        resultInfo = (KeglResultInfo) data;
    }

    private void showKeglResultActivity(KeglResultInfo resultInfo) {
        Intent intent = new Intent(this, KeglTrainResultActivity.class);
        intent.putExtra("resultInfo", resultInfo);
        startActivity(intent);
    }
}
