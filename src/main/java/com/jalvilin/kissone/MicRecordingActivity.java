/*
 * Records microphone audio into an AAC .m4a file in the cache while driving a connected device
 * from the live sound level. A CustomTimer, shared with BluetoothControl, ticks repeatedly, and
 * each tick adds kTimeIntervar milliseconds to the elapsed time while recording. Each tick also
 * reads the recorder's peak amplitude, turns it into decibels and then into an intensity, and
 * feeds that both to the on-screen ModelDisplayView and to a control command for the device. The
 * buttons restart the session with a new file, pause or resume it, or stop it and save its path,
 * length, cover and name through RecordDataHelper before closing.
 */
package com.jalvilin.kissone;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.ModelDisplayView;
import com.jalvilin.kissone.dataModels.RecordInfo;
import com.jalvilin.kissone.dbHelper.RecordDataHelper;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.FileCache;
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.kissone.tools.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MicRecordingActivity extends WSBaseActivity implements View.OnClickListener {
    private MediaRecorder mediaRecorder;
    private CustomNavigationBar navigationBar;
    private TextView timerTv, recordAgin, recordEnd, recordStateBtn;
    private ModelDisplayView modelDisplayView;
    private CustomTimer mCustomTimer;
    /**
     * Cover image path and record name come from the launching intent's "imgPath" and "name"
     * extras, stay empty when those extras are missing, and are stored with the record by
     * saveRecord.
     */
    private String imagePath = "", name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mic_recording);
        setAndroidNativeLightStatusBar(false);
        initViews();

        // startTimer also starts the recording, so capture begins as soon as the screen is
        // created, before the intent extras are read; those are only needed later by saveRecord.
        startTimer();
        if (getIntent().getStringExtra("imgPath") != null) {
            imagePath = getIntent().getStringExtra("imgPath");
        }
        if (getIntent().getStringExtra("name") != null) {
            name = getIntent().getStringExtra("name");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume right after onCreate. Half a second later the timer
        // is restarted and re-registered with BluetoothControl, unless the user paused the
        // recording or the recorder is gone (the screen was left).
        if (mCustomTimer != null) {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isPaused && mediaRecorder != null) {
                        reStartTimer();
                        // startRecord does not set isRecording, so on first launch this line is
                        // what starts the duration count, about 500 ms after the screen resumes.
                        isRecording = true;
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving, by the back button as well, stops the clock, frees the microphone and stops
        // the device.
        mCustomTimer.stopTimer();
        // stopRecording returns at once if an earlier step, such as recordEnd or a failed pause,
        // already released the recorder.
        stopRecording();
        BluetoothControl.getInstance().sendStop();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);

        navigationBar.setTitle(getString(R.string.record));
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {
            }
        };

        timerTv = findViewById(R.id.timerTv);
        modelDisplayView = findViewById(R.id.recordDisplayView);

        recordAgin = findViewById(R.id.recordAgin);
        recordAgin.setOnClickListener(this);
        recordEnd = findViewById(R.id.recordEnd);
        recordEnd.setOnClickListener(this);
        recordStateBtn = findViewById(R.id.recordStateBtn);
        recordStateBtn.setOnClickListener(this);
    }

    /**
     * Restarts the existing timer and hands it to BluetoothControl again; unlike startTimer it
     * does not touch the recorder, so mCustomTimer must already exist, which onResume checks
     * before posting.
     */
    public void reStartTimer() {
        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    /**
     * Creates the timer once and reuses it afterwards; each call restarts it, registers it with
     * BluetoothControl again and calls startRecord, which either opens a new file when path is
     * empty or resumes the current recorder.
     */
    private void startTimer() {
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(kTimeIntervar, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // Ticks from any other CustomTimer instance are ignored.
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
        startRecord();
    }

    /**
     * Runs on every tick but does nothing once the recorder has been released. Elapsed time grows
     * only while isRecording is true, while the level is sampled and sent on every tick that
     * reaches here.
     */
    public void timeReach() {
        if (mediaRecorder != null) {
            if (isRecording == true) {
                duration += kTimeIntervar;
                updateTime();
            }

            // getMaxAmplitude gives the peak since its previous call; it is scaled by 0.1 and
            // truncated. Example: a peak of 10000 gives 1000, log10 is 3, so 60 dB; a peak under
            // 10 truncates to 0 and gives negative infinity, which intentsityByDB maps to 0.
            double db = 20 * Math.log10((int) (mediaRecorder.getMaxAmplitude() * 0.1));// 分贝
            Log.d("db", "" + db);
            float intensity = intentsityByDB(db);

            modelDisplayView.addValue(intensity);

            sendCommandWithIntensity(intensity);
        }
    }

    /**
     * duration is in milliseconds; integer division drops the fraction, so 12300 ms is passed to
     * TimeUtil as 12 seconds.
     */
    private void updateTime() {
        String time = TimeUtil.timeStringByDuration((int) (duration / 1000));
        timerTv.setText(time);
    }

    private void sendCommandWithIntensity(float intensity) {

        // Intensity 0 to 1.8 becomes 0 to 180; the 60 dB example gives intensity 0.6 and so 60.
        // The same value is passed as both arguments, and nothing is sent while no device is
        // connected.
        int sendValue = (int) (intensity * 100.0f);

        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendControlBoth(sendValue, sendValue);
        }
        return;
    }

    /**
     * Returns 0 below 50 dB and 1.8 above 80 dB. Between those it is linear from 0 to 1.8; for
     * example, 65 dB gives 0.5 * 1.8 = 0.9.
     */
    private float intentsityByDB(double db) {//依据实时声音参照
        if (db < 50) {
            return 0;
        }

        if (db > 80) {
            return 1.8f;
        }

        // At exactly 80 dB this gives 1, so the result is 1.8, the same as above 80.
        float intensity = (float) ((db - 50) / (80 - 50));//0,1
        intensity = Math.min(1, intensity);

        return intensity * 1.8f;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recordAgin) {
            // Clearing path and then calling stopRecording, which sets mediaRecorder to null,
            // makes startRecord build a new recorder writing to a new file; the elapsed time
            // restarts from zero.
            duration = 0;
            path = "";
            stopRecording();
            startRecord();
        } else if (id == R.id.recordEnd) {
            // saveRecord reads duration and path, so duration is reset only after it; saveRecord
            // also finishes the activity.
            stopRecording();
            saveRecord();
            duration = 0;
        } else if (id == R.id.recordStateBtn) {
            stateChanged();
        }
    }

    /**
     * Toggles on isRecording. Pausing stops the timer, so no levels are sent and the time freezes;
     * resuming sets the flags first so the next tick counts time again, then restarts recorder and
     * timer and relabels the button.
     */
    private void stateChanged() {
        if (isRecording) {
            isRecording = false;
            isPaused = true;
            pauseRecording();
            mCustomTimer.stopTimer();
            recordStateBtn.setText(getString(R.string.record_resume));
        } else {
            isRecording = true;
            isPaused = false;
            startRecord();
            startTimer();
            recordStateBtn.setText(getString(R.string.record_pause));
        }
    }


    /**
     * Tick length in milliseconds: passed to CustomTimer and added to duration on each recording
     * tick.
     */
    private final int kTimeIntervar = 100;
    private List<String> mVideoParts = new ArrayList<>();

    private int mCurrentPart = 0;

    /**
     * True while elapsed time should be counted; set by the onResume runnable, stateChanged and
     * startRecording, and cleared only when the user pauses.
     */
    boolean isRecording = false;
    /**
     * Set while the user has paused the recording with recordStateBtn.
     */
    private boolean isPaused = false;
    /**
     * Output file of the current session; empty means no file has been opened yet, which makes
     * startRecord set up a new one.
     */
    private String path = "";
    /**
     * Elapsed recording time in milliseconds, shown by updateTime and stored by saveRecord.
     */
    private long duration = 0;

    /**
     * 开始录音,使用amr格式
     */
    public void startRecording() {
        // Builds a fresh recorder with the AMR-NB encoder on each call, writing into the current
        // path; it sets isRecording and resets mCurrentPart, which startRecord does not. Errors
        // are only printed.
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
            mCurrentPart = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        // An empty path marks a new session. Otherwise the existing recorder is resumed, which
        // MediaRecorder supports only from API 24; below it pauseRecording never paused it.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        try {
            if (TextUtils.isEmpty(path)) {
                // A random UUID name keeps each session's file distinct inside the cache
                // directory. The MediaRecorder calls must come in this order: source, format,
                // encoder, output file, prepare, start.
                path = FileCache.getCachePath() + UUID.randomUUID().toString() + ".m4a";
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setOutputFile(path);
                mediaRecorder.prepare();
                mediaRecorder.start();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaRecorder.resume();
            }
        } catch (IOException e) {
            Log.d("startRecord err 2",e.getMessage());
            // On either failure the recorder is released and nulled, so later ticks skip sampling;
            // path keeps its value.
            stopRecording();
        } catch (IllegalStateException e) {
            Log.d("startRecord err 1",e.getMessage());
            stopRecording();
        }
    }

    /**
     * 需要兼容24以后版本录音的暂停功能
     *
     * @throws IllegalStateException
     */
    public void pauseRecording() throws IllegalStateException {
        // If pausing throws, the recorder is released and nulled, which ends the session: ticks
        // stop sampling and stopRecording has nothing left to do.
        if (mediaRecorder != null) {
            try {
                // 判断版本是否在7.0以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaRecorder.pause();
                }
            } catch (RuntimeException stopException) {
                // handle cleanup here
                mediaRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
                mediaRecorder.release(); // Now the object cannot be reused
                mediaRecorder = null;
            }
        }
    }

    /**
     * Resumes the current recorder on API 24 and up; unlike startRecord it never creates a
     * recorder or file, and any failure is only printed, leaving the recorder in place.
     */
    public void resumeRecording() throws IllegalStateException {
        if (mediaRecorder != null) {
            try {
                // 判断版本是否在7.0以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaRecorder.resume();
                }
            } catch (Exception stopException) {
                stopException.printStackTrace();
            }
        }
    }

    /**
     * 停止录音
     *
     * @throws IllegalStateException
     */
    public void stopRecording() throws IllegalStateException {
        // Afterwards mediaRecorder is null whether stop succeeds or throws.
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (RuntimeException stopException) {
            // handle cleanup here
            mediaRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
            mediaRecorder.release(); // Now the object cannot be reused
            mediaRecorder = null;
        }
    }

    /**
     * Stores one RecordInfo row in record_table.db with the intent's cover and name and the
     * session's path and duration, then finishes, which runs onDestroy and stops the timer,
     * recorder and device.
     */
    private void saveRecord() {
        RecordInfo info = new RecordInfo();
        info.cover = imagePath;
        info.name = name;
        info.duration = duration;
        info.path = path;
        RecordDataHelper dataHelper = new RecordDataHelper(this, "record_table.db");
        dataHelper.insert(info);

        finish();
    }
}
