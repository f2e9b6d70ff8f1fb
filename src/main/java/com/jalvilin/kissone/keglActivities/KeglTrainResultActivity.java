/*
 * Shows the result of one training session. The screen reads a KeglResultInfo passed as the
 * serializable intent extra "resultInfo" and the current plan from the GameSettingManager
 * singleton. onCreate inflates the layout, then initViews binds the views, wires the back button
 * and loads the avatar. After that, initData fills in the date, day index, plan title and color,
 * duration, progress, grade and the three game scores. The plan must be stored in
 * GameSettingManager, and the extra must be present, before this screen starts.
 */
package com.jalvilin.kissone.keglActivities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.customViews.customViews.KeglNavigationBar;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.KeglResultInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.enums.KeglType;
import com.jalvilin.kissone.managers.GameSettingManager;

public class KeglTrainResultActivity extends WSBaseActivity {

    private KeglNavigationBar navigationBar;
    private WSImageView userHeaderIV;
    private TextView timeTV;
    private TextView indexTV;
    private TextView titleView1;
    private MaterialCardView pointView;
    private TextView titleView2;
    private TextView titleView3;
    private TextView titleView4;
    private TextView durationTV;
    private TextView doneTV;
    private TextView scoreLevelTV;
    private TextView scoreTV;
    private TextView game1ScoreTV;
    private TextView game2ScoreTV;
    private TextView game3ScoreTV;

    /**
     * Set once in initData from the launching intent; it is not checked for null before use.
     */
    private KeglResultInfo resultInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kegl_train_result);

        // initViews must run first, because initData writes into the views that initViews looks
        // up.
        initViews();
        initData();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        // Only the left button does anything, closing the screen; the right button is given an
        // empty handler.
        navigationBar.mListener = new KeglNavigationBar.KeglNavigationBarListener() {

            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {

            }
        };

        userHeaderIV = findViewById(R.id.user_head_iv);
        timeTV = findViewById(R.id.time_tv);
        indexTV = findViewById(R.id.index_tv);
        titleView1 = findViewById(R.id.title_tv1);
        pointView = findViewById(R.id.point_view);
        titleView2 = findViewById(R.id.title_tv2);
        titleView3 = findViewById(R.id.title_tv3);
        titleView4 = findViewById(R.id.title_tv4);
        durationTV = findViewById(R.id.duration_tv);
        doneTV = findViewById(R.id.done_tv);
        scoreLevelTV = findViewById(R.id.score_level_tv);
        scoreTV = findViewById(R.id.total_score_tv);
        game1ScoreTV = findViewById(R.id.game1_score_tv);
        game2ScoreTV = findViewById(R.id.game2_score_tv);
        game3ScoreTV = findViewById(R.id.game3_score_tv);

        // The avatar is the only user-specific view filled during view setup; the rest waits for
        // initData.
        updateUserInfo();
    }

    private void updateUserInfo() {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        // With no logged-in user the avatar is left as the layout defines it; otherwise the URL
        // loads with the default avatar as fallback.
        if (userInfo != null) {
            userHeaderIV.setImageWithUrl(userInfo.headUrl, R.mipmap.avartar_default);
        }
    }

    private void initData() {
        // Read from the shared singleton, so it reflects whatever plan was stored last; a null
        // plan would throw at the progress line.
        KeglTrainInfo trainInfo = GameSettingManager.getInstance().getTrainInfo();

        // The key must match the one the sender used; a missing extra leaves resultInfo null and
        // the next line throws.
        this.resultInfo = (KeglResultInfo)getIntent().getSerializableExtra("resultInfo");

        timeTV.setText(resultInfo.submitTime);
        String indexStr = "" + resultInfo.index;
        String text = this.getString(R.string.index_day);
        // The localized template carries the marker "nn" where the day goes, e.g. index 3 turns
        // "…nn…" into "…3…".
        text = text.replace("nn", indexStr);
        indexTV.setText(text);

        // Color and title come from the same plan type, so an unknown type gives color 0 (fully
        // transparent) and an empty title together.
        int color = getKeglColorId();
        String titleStr = getKeglText();
        this.titleView1.setTextColor(color);
        this.pointView.setCardBackgroundColor(color);
        this.titleView2.setTextColor(color);
        this.titleView1.setText(R.string.kegl);
        this.titleView2.setText(titleStr);

        int duration = this.resultInfo.duration;
        // Seconds are split into minutes and remainder, e.g. 125 gives 2′5″; seconds are not
        // zero-padded.
        int min = duration / 60;
        int sec = duration % 60;
        String time = String.format("%d′%d″", min, sec);
        durationTV.setText(time);

        // Shows progress through the plan, e.g. index 3 of a 28-day period gives "3/28" followed
        // by the localized day word.
        String doneTitle = String.format("%d/%d%s", resultInfo.index, trainInfo.period, getString(R.string.day));
        doneTV.setText(doneTitle);

        String scoreLevel = getScoreLevel(trainInfo, resultInfo);
        scoreLevelTV.setText(scoreLevel);

        // The total comes from resultInfo.getTotalScore(), the same value the grade is computed
        // from.
        String scoreTitle = String.format("%d%s", resultInfo.getTotalScore(), getString(R.string.kegl_score));
        scoreTV.setText(scoreTitle);

        String score1 = String.format("%d", resultInfo.score1);
        game1ScoreTV.setText(score1);

        String score2 = String.format("%d", resultInfo.score2);
        game2ScoreTV.setText(score2);

        String score3 = String.format("%d", resultInfo.score3);
        game3ScoreTV.setText(score3);
    }

    /**
     * The branch is picked by the plan's keglType; an unknown type gives color 0.
     */
    private int getKeglColorId() {
        int keglType = GameSettingManager.getInstance().getTrainInfo().keglType;
        if (KeglType.KeglTypeControl.getCode() == keglType) {
            return Color.parseColor("#FD7F9F");
        } else if (KeglType.KeglTypeBaofa.getCode() == keglType) {
            return Color.parseColor("#42FAE7");
        } else if (KeglType.KeglTypeNaili.getCode() == keglType) {
            return Color.parseColor("#FBD825");
        } else {
            return 0;
        }
    }

    /**
     * Uses the same checks in the same order as getKeglColorId, so the title and its color stay
     * paired; it gives "" for an unknown type.
     */
    private String getKeglText() {
        int keglType = GameSettingManager.getInstance().getTrainInfo().keglType;
        if (KeglType.KeglTypeControl.getCode() == keglType) {
            return getString(R.string.kgel_plan1_title);
        } else if (KeglType.KeglTypeBaofa.getCode() == keglType) {
            return getString(R.string.kgel_plan2_title);
        } else if (KeglType.KeglTypeNaili.getCode() == keglType) {
            return getString(R.string.kgel_plan3_title);
        } else {
            return "";
        }
    }

    /**
     * Grades the session as a truncated percentage of the plan's maximum, e.g. 170 of 200 gives 85
     * ("A") and 149 of 200 gives 74.5, cut to 74 ("C"). A zero maximum makes the float division
     * infinite or NaN, which the cast turns into Integer.MAX_VALUE ("A") or 0 ("D").
     */
    private String getScoreLevel(KeglTrainInfo trainInfo, KeglResultInfo resultInfo) {
        int score = trainInfo.getAllScore();
        int level = (int)((float)resultInfo.getTotalScore() / score * 100);

        // Bands: 85 and up is A, 75–84 is B, 60–74 is C, and anything below 60, including
        // negatives, is D.
        if (level >= 60 && level < 75) {
            return "C";
        } else if (level >= 75 && level < 85) {
            return "B";
        } else if (level >= 85) {
            return "A";
        } else {
            return "D";
        }
    }
}
