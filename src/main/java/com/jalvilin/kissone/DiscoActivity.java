/*
 * Turns microphone loudness into a vibration strength for a connected Bluetooth device, and plots
 * each reading on a display view. Once RECORD_AUDIO is granted, startTimer creates a repeating
 * CustomTimer, registers it with BluetoothControl and starts a MediaRecorder. On every tick,
 * timeReach reads the peak amplitude since the last tick, converts it to decibels, scales it by
 * currentLevel into an intensity and sends it through sendControlBoth. The mode and plus/minus
 * buttons set currentLevel between 4 and 10, while the play button tears down or rebuilds the
 * timer and the recorder together. onDestroy stops the timer, the recording and the device's
 * vibration.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.PermissionUtils;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.ModelDisplayView;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.MainHandler;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DiscoActivity extends WSBaseActivity implements View.OnClickListener {

    private CustomNavigationBar navigationBar;
    private WSImageView avarter;

    private ModelDisplayView modelDisplayView;

    private TextView model1, model2, model3, model4, model5, model6, model7, suiji;
    private TextView modelName;
    private ImageView reduceIv, addIv, playIv;

    /**
     * Non-null only while recording: startRecord creates it and stopRecord releases and nulls it.
     * Because of this, the null check in timeReach skips any tick that has no recorder.
     */
    private MediaRecorder mMediaRecorder;

    /**
     * Created lazily by startTimer and nulled by stopTimer. The timer callback compares against
     * this field, so ticks from a replaced or stopped timer do nothing.
     */
    private CustomTimer mCustomTimer;

    /**
     * Sensitivity level, kept between 4 and 10 by each onClick path; it sets the multiplier in
     * intentsityByDB.
     */
    private int currentLevel = 4;
    /**
     * True while sensing runs; the play button flips it and swaps its icon to match.
     */
    private boolean isPlay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disco);
        setAndroidNativeLightStatusBar(false);

        initViews();
        initData();
        checkPermissions();
    }

    /**
     * If a timer exists, restarts it one second after resuming and registers it again with
     * BluetoothControl. Before permission is granted the field is null, so nothing is posted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCustomTimer != null) {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reStartTimer();
                }
            }, 1000);
        }
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.music_model1), getColor(R.color.white));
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

        avarter = findViewById(R.id.user_head);

        modelDisplayView = findViewById(R.id.display_view);

        model1 = findViewById(R.id.model1);
        model1.setOnClickListener(this);
        model2 = findViewById(R.id.model2);
        model2.setOnClickListener(this);
        model3 = findViewById(R.id.model3);
        model3.setOnClickListener(this);
        model4 = findViewById(R.id.model4);
        model4.setOnClickListener(this);
        model5 = findViewById(R.id.model5);
        model5.setOnClickListener(this);
        model6 = findViewById(R.id.model6);
        model6.setOnClickListener(this);
        model7 = findViewById(R.id.model7);
        model7.setOnClickListener(this);
        suiji = findViewById(R.id.model_suiji);
        suiji.setOnClickListener(this);

        modelName = findViewById(R.id.model_name);
        reduceIv = findViewById(R.id.reduceIv);
        addIv = findViewById(R.id.addIv);
        playIv = findViewById(R.id.playIv);

        reduceIv.setOnClickListener(this);
        addIv.setOnClickListener(this);
        playIv.setOnClickListener(this);
    }

    private void initData() throws NumberFormatException {
        avarter.setImageWithUrl(AccountManager.getInstance().getUserInfo(this).headUrl, R.mipmap.avartar_default);
    }

    /**
     * Starts sensing at once when the microphone permission is already held, and otherwise asks
     * for it. A denial leaves the timer unstarted, because checkFinished acts only on true.
     */
    private void checkPermissions() {
        if (hasAllPermission()) {
            checkFinished(true);
            return;
        }

        PermissionUtils.permission(Manifest.permission.RECORD_AUDIO).
                callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        // Only RECORD_AUDIO is requested, so exactly one granted entry means that
                        // permission was granted.
                        if (permissionsGranted.size() == 1) {
                            checkFinished(true);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        checkFinished(false);
                    }
                }).request();
    }

    private boolean hasAllPermission() {
        return PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO);
    }

    public void checkFinished(boolean hasPermission) {
        if (hasPermission) {
            startTimer();
        }
    }

    public void reStartTimer() {
        if (mCustomTimer == null) {
            return;
        }

        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    /**
     * Creates the timer only when none exists, then starts it, hands it to BluetoothControl and
     * opens the microphone recording. A fresh timer is built after a pause only because stopTimer
     * nulled the old one.
     */
    private void startTimer() {
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    // Ignores ticks from any timer that is no longer the current one.
                    if (mCustomTimer == customTimer) {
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
     * Worked example: a peak amplitude of 10000 gives a base of 1000, and 20*log10(1000) = 60 dB.
     * intentsityByDB turns that into a ratio of 1/3, which at level 4 becomes 0.467 and is sent as
     * sense 46.
     */
    public void timeReach() {
        if (mMediaRecorder != null) {
            // getMaxAmplitude reports the highest amplitude since the previous call, so each tick
            // sees only the peak of the last interval.
            int mMax = mMediaRecorder.getMaxAmplitude();
            // The int cast truncates. A silent interval gives 0, whose log10 is negative infinity,
            // and intentsityByDB maps that to 0.
            double mBaseValue = (int) (0.1 * mMax);
            double db = 20 * Math.log10(mBaseValue);
            Log.d("db", "" + db);
            float intensity = intentsityByDB(db);
            modelDisplayView.addValue(intensity);
            sendCommandWithIntensity(intensity);
        }
    }

    private void sendCommandWithIntensity(float intensity) {
        // Intensity times 100, truncated to an int, is passed as both arguments of
        // sendControlBoth, and only when a device is connected.
        int sense = (int) (100 * intensity);
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendControlBoth(sense,sense);
        }
    }

    /**
     * Maps decibels to intensity: below 50 gives 0 and above 80 gives exactly 1. In between, the
     * linear ratio over 50-80 is multiplied by 1 + 0.1*currentLevel, which is 1.4 at level 4 up to
     * 2.0 at level 10. For example, 65 dB at level 10 gives a ratio of 0.5 times 2.0, or 1.0.
     */
    private float intentsityByDB(double value) {
        if (value < 50.0) {
            return 0.0f;
        } else if (value > 80.0) {
            return 1.0f;
        } else {
            double ratio = (value - 50.0) / 30.0;
            ratio = Math.min(1.0f,(float)ratio);

            double level = 0.0 + 0.1 * currentLevel + 1.0;
            return (float) ratio * (float) level;
        }
    }

    /**
     * Stops and drops the timer so the next startTimer builds a fresh one, then ends the
     * recording.
     */
    private void stopTimer() throws IllegalStateException {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }

        stopRecord();
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: source, output format, encoder,
     * file, then prepare and start. Any failure releases it through stopRecord, so timeReach skips
     * ticks until the next start.
     */
    public void startRecord() {
        if (null == mMediaRecorder) {
            mMediaRecorder = new MediaRecorder();
        }

        try {
            String audioPath = audioPath();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(audioPath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | IllegalStateException e) {
            stopRecord();
        }
    }

    public void stopRecord() throws IllegalStateException {
        if (null == mMediaRecorder) {
            return;
        }

        try {
            // stop throws a RuntimeException when nothing valid has been recorded yet. The catch
            // then resets before releasing, so the field is still cleared either way.
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (RuntimeException e) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Names the file from the current time in yyyyMMdd_HHmmss form plus .m4a, and creates the
     * audio folder first when it is absent. mkdir creates only that last folder.
     */
    private String audioPath() {
        String dateFormat = "yyyyMMdd_HHmmss";
        CharSequence currentDate =
                DateFormat.format(dateFormat, Calendar.getInstance(Locale.CHINA));
        String fileName = currentDate + ".m4a";

        String common = "data/data/" + getPackageName() + "/audio/";
        File file = new File(common);
        if (!file.exists()) {
            file.mkdir();
        }

        return common + fileName;
    }

    private void stopVibrate() {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The timer is stopped but the field is kept. stopRecord and stopVibrate follow, so the
        // recorder is released and a connected device is told to stop.
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }

        stopRecord();
        stopVibrate();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.reduceIv: {
                currentLevel--;
                if (currentLevel < 4) {
                    currentLevel = 4;
                }
                udpateLevel();
            }
            break;
            case R.id.addIv: {
                currentLevel++;
                if (currentLevel > 10) {
                    currentLevel = 10;
                }
                udpateLevel();
            }
            break;
            case R.id.playIv: {
                // Pausing tears down the timer and recorder and tells a connected device to stop.
                // Resuming goes through startTimer, which creates both again.
                if (isPlay) {
                    isPlay = false;
                    playIv.setImageResource(R.mipmap.play_icon);
                    stopTimer();
                    if (BluetoothControl.getInstance().isDeviceConnected()) {
                        BluetoothControl.getInstance().sendStop();
                    }
                } else {
                    isPlay = true;
                    playIv.setImageResource(R.mipmap.pause_icon);
                    startTimer();
                }
            }
            break;
            case R.id.model1: {
                currentLevel = 4;

                udpateLevel();
            }
            break;
            case R.id.model2: {
                currentLevel = 5;

                udpateLevel();
            }
            break;
            case R.id.model3: {
                currentLevel = 6;

                udpateLevel();
            }
            break;
            case R.id.model4: {
                currentLevel = 7;

                udpateLevel();
            }
            break;
            case R.id.model5: {
                currentLevel = 8;

                udpateLevel();
            }
            break;
            case R.id.model6: {
                currentLevel = 9;

                udpateLevel();
            }
            break;
            case R.id.model7: {
                currentLevel = 10;

                udpateLevel();
            }
            break;
            // nextInt(11) yields 0-10, and values below 4 become 4, so level 4 comes from five of
            // the eleven outcomes. The label shows the random-mode text instead of going through
            // udpateLevel.
            case R.id.model_suiji: {
                currentLevel = new Random().nextInt(11);
                if (currentLevel < 4) {
                    currentLevel = 4;
                }

                modelName.setText(getString(R.string.mode_suiji));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows the mode name for levels 4 to 10; any other value leaves the label unchanged.
     */
    private void udpateLevel() {
        switch (currentLevel) {
            case 4:
                modelName.setText(getString(R.string.model1));
                break;
            case 5:
                modelName.setText(getString(R.string.model2));
                break;
            case 6:
                modelName.setText(getString(R.string.model3));
                break;
            case 7:
                modelName.setText(getString(R.string.model4));
                break;
            case 8:
                modelName.setText(getString(R.string.model5));
                break;
            case 9:
                modelName.setText(getString(R.string.model6));
                break;
            case 10:
                modelName.setText(getString(R.string.model7));
                break;
        }
    }
}
