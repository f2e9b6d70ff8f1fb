/*
 * Edits one line of text and hands it back through Intents. It reads "title" and "text" from the
 * starting Intent. The right navigation button returns the edited text as "newText" with
 * RESULT_OK. The left button finishes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.jalvilin.kissone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;

/**
 * Edits one line of text. The caller passes the current value as "text" and the screen title as
 * "title"; Save returns the edited value as "newText" with RESULT_OK.
 */
public class SettingTitleActivity extends WSBaseActivity {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_title);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getIntent().getStringExtra("title"));
        navigationBar.setRightItemText(getString(R.string.save));
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {
                saveText();
            }
        };

        editText = findViewById(R.id.edit_text);
        // If the "text" extra is missing, the field starts empty.
        editText.setText(getIntent().getStringExtra("text"));
    }

    private void saveText() {
        Intent intent = new Intent();
        // The text is returned exactly as typed, with no trimming, so an empty string is a
        // possible result.
        intent.putExtra("newText", editText.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
