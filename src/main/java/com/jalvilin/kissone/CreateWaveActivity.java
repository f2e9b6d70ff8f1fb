/*
 * Lets the user compose a named wave in a ProgramingView, which reports its counts back through
 * updateCount. The view stores its data through saveDB or discards it through cancelDB. The "name"
 * extra is passed to the view. OK stays inert until updateCount enables it; saving shows a
 * confirmation and closes the screen 2 seconds later. Every exit sends a close command to the
 * Bluetooth device from onDestroy.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.ProgramingView;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;

public class CreateWaveActivity extends WSBaseActivity implements View.OnClickListener, ProgramingView.ProgramingViewListener {

    private ProgramingView programingView;
    private TextView cancelButton;
    private TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_wave);

        setAndroidNativeLightStatusBar(false);

        initViews();
    }

    private void initViews() {

        int imgWidth = Dimen.dpToPixel(25);
        int imgHeight = Dimen.dpToPixel(25);

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResId(R.mipmap.navi_back2);
        navigationBar.setRightImageResId(R.mipmap.question, imgWidth, imgHeight);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {
                showQuestionActivity();
            }
        };

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");

        programingView = findViewById(R.id.progroming_view);
        programingView.listener = this;
        programingView.setWaveName(name);

        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        // No listener is attached here; only updateCount enables OK, so it does nothing until the
        // view reports enough input.
        okButton = findViewById(R.id.ok_btn);
    }

    private void showQuestionActivity() {
        Intent intent = new Intent(this, QuestionActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == cancelButton.getId()) {
            // Cancel discards the view's pending data before the screen closes.
            programingView.cancelDB();
            finish();
        } else if (v.getId() == okButton.getId()) {
            // Off while the saved message shows, so a second tap saves no second row.
            okButton.setOnClickListener(null);
            programingView.saveDB();
            showSuccessWithText(getString(R.string.saved));

            // The screen closes 2000 ms later, after the saved message has been shown.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    public void updateCount(int curCount, int inputCount) {
        // OK is enabled once either count reaches 10. For example, curCount 9 with inputCount 10
        // enables it, while 9 and 9 disable it and remove its listener.
        if (curCount < 10 && inputCount < 10) {
            okButton.setBackground(getDrawable(R.drawable.shape_button_wave_disable));
            okButton.setOnClickListener(null);
        } else {
            okButton.setBackground(getDrawable(R.drawable.shape_button_wave_ok));
            okButton.setOnClickListener(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This runs on every destroy, whether the screen closed by back, cancel or save, so the
        // device is told to close whenever the screen goes away.
        BluetoothControl.getInstance().sendCloseDevice();
    }
}
