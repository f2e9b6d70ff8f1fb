/*
 * Prompt shown before replanning from a finished plan; its ok button opens a new
 * KeglMakePlanActivity, and the back button closes it.
 */
package com.jalvilin.kissone.keglActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.customViews.customViews.KeglNavigationBar;

public class KeglPromptActivity extends WSBaseActivity implements View.OnClickListener {
    private View okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kegl_prompt);

        initViews();
    }

    private void initViews() {
        KeglNavigationBar navigationBar = findViewById(R.id.navi_bar);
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
    }

    @Override
    public void onClick(View v) {
        // Always starts a new questionnaire instance rather than reusing one on the stack, so
        // earlier answers are not carried over.
        Intent intent = new Intent(this, KeglMakePlanActivity.class);
        startActivity(intent);
    }
}
