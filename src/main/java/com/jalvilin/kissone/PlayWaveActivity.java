/*
 * Plays a chosen wave from the list stored in SettingManager on one or two channels of a Bluetooth
 * device. Each channel's intensities sit in a local database file, which is downloaded first when
 * missing, after which setup runs again. While playing, a repeating CustomTimer calls timeReach,
 * which pushes the next intensity of each channel into its PlayShapeListView. The list view
 * reports back through addShapeFinished, and that method sends the value over BluetoothControl.
 * When every point has been sent, playFinished picks the next wave by the stored sort mode (0
 * repeat, 1 in order, 2 random), and each selection also sends a like request.
 */
package com.jalvilin.kissone;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvilin.kissone.apis.ApiWave;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.apis.WaveFileDownloader;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.PlayShapeListView;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.ShapeDBHelper;
import com.jalvilin.kissone.enums.MadaType;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.managers.MadaManager;
import com.jalvilin.kissone.managers.SettingManager;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayWaveActivity extends WSBaseActivity implements
        WaveFileDownloader.WaveFileDownloaderListener, View.OnClickListener, PlayShapeListView.PlayShapeListViewListener {

    private CustomNavigationBar navigationBar;
    private TextView titleTV1;
    private TextView titleTV2;
    private ImageView loadingView;
    private ObjectAnimator animator;

    private View playBtn;
    private View nextBtn;
    private View preBtn;
    private View sortBtn;

    private WaveInfo waveInfo;
    private PlayShapeListView listView1;
    private PlayShapeListView listView2;
    private List<WaveInfo> waveInfoList;
    private WaveFileDownloader fileDownloader;

    private ImageView sortIV;
    private TextView sortTV;
    private ImageView playIV;

    /**
     * Index into waveInfoList of the wave on screen. Next, previous and playFinished all step from
     * this value.
     */
    private int currentWaveIndex;
    private boolean isPlaying;

    /**
     * Intensity arrays read from the channel databases. A channel that was not loaded stays null,
     * unless it was mirrored from the other channel for a single device.
     */
    private int[] points1;
    private int[] points2;
    private CustomTimer mCustomTimer;

    /**
     * Position of the next point to send. Only setupWave resets it, so pausing and resuming
     * carries on where playback stopped.
     */
    private int currentPointIndex;
    private int recordCount1;
    private int recordCount2;
    /**
     * Set in onStop and cleared in onStart. A delayed start that fires while this is true does
     * nothing.
     */
    private boolean isEnd;
    private ApiWave apiWave;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_waves);

        setAndroidNativeLightStatusBar(false);

        initViews();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Back on screen: later selections start again after their delay.
        isEnd = false;
    }

    /**
     * Stopping sets isEnd, so a start still waiting in delayStart will not run after the screen is
     * gone.
     */
    @Override
    protected void onStop() {
        super.onStop();

        isEnd = true;
        isPlaying = false;
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResId(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                isPlaying = false;
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        listView1 = findViewById(R.id.list_view1);
        listView2 = findViewById(R.id.list_view2);

        listView1.listener = this;
        listView2.listener = this;

        listView1.setMaxCount(8);
        listView2.setMaxCount(8);

        loadingView = findViewById(R.id.loading_view);
        playBtn = findViewById(R.id.play_btn);
        preBtn = findViewById(R.id.pre_btn);
        nextBtn = findViewById(R.id.next_btn);
        sortBtn = findViewById(R.id.sort_btn);

        sortIV = findViewById(R.id.sort_iv);
        sortTV = findViewById(R.id.sort_tv);
        playIV = findViewById(R.id.play_icon);

        playBtn.setOnClickListener(this);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        sortBtn.setOnClickListener(this);
        sortIV.setOnClickListener(this);
        sortTV.setOnClickListener(this);

        // Both buttons are drawn before any wave is chosen, showing the stored sort mode and the
        // idle play icon.
        updateSortButton();
        updatePlayButton();

        String title1 = MadaManager.getMada1Title();
        String title2 = MadaManager.getMada2Title();

        titleTV1 = findViewById(R.id.title_tv1);
        titleTV2 = findViewById(R.id.title_tv2);

        titleTV1.setText(title1);
        titleTV2.setText(title2);

    }

    /**
     * waveIndex must be a valid index into waveInfos, or the get call in selectAtIndex throws.
     */
    private void initData() {
        int waveIndex = SettingManager.getInstance().waveIndex;
        waveInfoList = SettingManager.getInstance().waveInfos;

        selectAtIndex(waveIndex);
    }

    /**
     * Saves the index before setup so that playFinished and the next and previous buttons step
     * from the new wave. Each call sends a new like, including when repeat mode selects the same
     * wave again.
     */
    private void selectAtIndex(int index) {
        if (waveInfoList == null) {
            return;
        }
        currentWaveIndex = index;
        waveInfo = waveInfoList.get(index);

        navigationBar.setTitle(waveInfo.name, "#ffffff");

        setupWave();
        giveLike();
    }

    /**
     * Starts by clearing the timer, the device output, both list views and both arrays, so no
     * points from the previous wave carry over. If the files are not all present, it downloads
     * instead, and donwloadFinished calls this method again.
     */
    private void setupWave() {
        if (isDBFileDownloaded()) {
            stopLoading();

            String dbName1 = waveInfo.getDBName1();
            String dbName2 = waveInfo.getDBName2();

            currentPointIndex = 0;
            stopVibrate();

            listView1.resetTableView();
            listView2.resetTableView();

            points1 = null;
            points2 = null;

            recordCount1 = 0;
            recordCount2 = 0;

            // lineCount 0 or 1 means channel 1 only, 2 means channel 2 only, and 3 means both
            // channels. This is the same mapping used by isDBFileDownloaded and startDownload.
            if (waveInfo.lineCount == 1 || waveInfo.lineCount == 0) {
                ShapeDBHelper dbHelper1 = new ShapeDBHelper(this, dbName1);
                points1 = dbHelper1.getAllItems();
                recordCount1 = points1.length;
            } else if (waveInfo.lineCount == 2) {
                ShapeDBHelper dbHelper2 = new ShapeDBHelper(this, dbName2);
                points2 = dbHelper2.getAllItems();
                recordCount2 = points2.length;
            } else if (waveInfo.lineCount == 3) {
                ShapeDBHelper dbHelper1 = new ShapeDBHelper(this, dbName1);
                ShapeDBHelper dbHelper2 = new ShapeDBHelper(this, dbName2);
                points1 = dbHelper1.getAllItems();
                points2 = dbHelper2.getAllItems();
                recordCount1 = points1.length;
                recordCount2 = points2.length;
            }

            // With one device, the channel that holds points is copied to the other, so both
            // counts match. For example, lineCount 2 with 40 points gives recordCount1 =
            // recordCount2 = 40.
            if (BluetoothControl.MADA_COUNT() == 1) {
                if (recordCount1 > 0) {
                    recordCount2 = recordCount1;
                    points2 = points1;
                } else {
                    recordCount1 = recordCount2;
                    points1 = points2;
                }
            }

            // For this device type, playback starts 1000 after setup through delayStart, which
            // checks isEnd first.
            if (BluetoothControl.MADA_TYPE() == MadaType.MadaType_ShakeAndChoucha.getCode()) {
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delayStart();
                    }
                }, 1000);
            } else {
                // timeReach sends the first point right away, and the timer then sends the rest at
                // its period of 1250.
                isPlaying = true;
                updatePlayButton();
                timeReach();
                startTimer();
            }
        } else {
            stopVibrate();
            startDownload();
        }
    }

    private void delayStart() {
        if (!isEnd) {
            isPlaying = true;
            updatePlayButton();
            timeReach();
            startTimer();
        }
    }

    /**
     * With one device, only the first list is shown and the second is removed from the layout.
     */
    private void showListViews() {
        if (BluetoothControl.MADA_COUNT() == 1) {
            listView1.setVisibility(View.VISIBLE);
            listView2.setVisibility(View.GONE);
        } else {
            listView1.setVisibility(View.VISIBLE);
            listView2.setVisibility(View.VISIBLE);
        }
    }

    private void hideListViews() {
        if (BluetoothControl.MADA_COUNT() == 1) {
            listView1.setVisibility(View.INVISIBLE);
            listView2.setVisibility(View.GONE);
            titleTV2.setVisibility(View.GONE);
        } else {
            listView1.setVisibility(View.INVISIBLE);
            listView2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * lineCount 3 needs both files, and any lineCount outside 0 to 3 counts as not downloaded.
     */
    private boolean isDBFileDownloaded() {
        String dbName1 = waveInfo.getDBName1();
        String dbName2 = waveInfo.getDBName2();

        String filePath1 = ShapeDBHelper.getDatabaseFilePath(this, dbName1);
        String filePath2 = ShapeDBHelper.getDatabaseFilePath(this, dbName2);

        File file1 = new File(filePath1);
        File file2 = new File(filePath2);

        if (waveInfo.lineCount == 1 || waveInfo.lineCount == 0) {
            return file1.exists();
        } else if (waveInfo.lineCount == 2) {
            return file2.exists();
        } else if (waveInfo.lineCount == 3) {
            if (file1.exists() && file2.exists()) {
                return true;
            }
        }
        return false;
    }

    private void startDownload() {
        showLoading();

        String dbName1 = waveInfo.getDBName1();
        String dbName2 = waveInfo.getDBName2();

        String filePath1 = ShapeDBHelper.getDatabaseFilePath(this, dbName1);
        String filePath2 = ShapeDBHelper.getDatabaseFilePath(this, dbName2);

        String fileUrl;
        String filePath;

        File file1 = new File(filePath1);

        if (waveInfo.lineCount == 1 || waveInfo.lineCount == 0) {
            filePath = filePath1;
            fileUrl = waveInfo.dbFileUrl1;
        } else if (waveInfo.lineCount == 2) {
            filePath = filePath2;
            fileUrl = waveInfo.dbFileUrl2;
        } else if (waveInfo.lineCount == 3) {
            if (file1.exists() == false) {
                filePath = filePath1;
                fileUrl = waveInfo.dbFileUrl1;
            } else {
                filePath = filePath2;
                fileUrl = waveInfo.dbFileUrl2;
            }
        } else {
            filePath = "";
            fileUrl = "";
        }

        getFileDownloader().startDownload(fileUrl, filePath);
    }

    /**
     * Created on first use with this activity as its listener, so every finished download returns
     * to setupWave.
     */
    private WaveFileDownloader getFileDownloader() {
        if (fileDownloader == null) {
            fileDownloader = new WaveFileDownloader(this);
            fileDownloader.listener = this;
        }
        return fileDownloader;
    }

    @Override
    public void donwloadFinished(String url, String path) {
        setupWave();
    }

    @Override
    public void donwloadFailed(String error) {

    }

    /**
     * The spinner turns 0 to 360 degrees every 2000, linearly, forever, until stopLoading cancels
     * it. The list views are hidden while it runs.
     */
    private void showLoading() {
        LinearInterpolator lir = new LinearInterpolator();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
        objectAnimator.setDuration(2000);
        objectAnimator.setInterpolator(lir);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.start();
        animator = objectAnimator;

        loadingView.setVisibility(View.VISIBLE);

        hideListViews();
    }

    private void stopLoading() {
        if (animator != null) {
            animator.cancel();
        }
        loadingView.setVisibility(View.INVISIBLE);

        showListViews();
    }

    /**
     * stopVibrate stops the timer and sends stopOnce for the current output. stopAll instead sends
     * sendCloseDevice, and only onDestroy uses it.
     */
    private void stopVibrate() {
        stopTimer();
        BluetoothControl.getInstance().stopOnce();
    }

    private void stopAll() {
        stopTimer();
        BluetoothControl.getInstance().sendCloseDevice();
    }

    /**
     * stopTimer sets the field to null, so the null check always passes and every start builds a
     * new timer.
     */
    private void startTimer() {
        stopTimer();
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(1250, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                public void timerCallback(CustomTimer timer) {
                    // Ticks from a timer that is no longer the current one are ignored, so a
                    // replaced timer cannot advance the points.
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }

        mCustomTimer.startTimer(true);
    }

    /**
     * The wave ends after the longer channel's last point. With counts 10 and 6, indices 0–9 are
     * sent and the tick at index 10 calls playFinished. Channel 2 stops adding after index 5.
     * A wave without points ends on the tick after its start, not at once, so selecting it again
     * waits for the timer.
     */
    private void timeReach() {
        int maxCount = Math.max(recordCount1, recordCount2);
        if (currentPointIndex > 0 && currentPointIndex >= maxCount) {
            playFinished();
            return;
        }
        if (currentPointIndex < recordCount1) {
            if (points1 != null) {
                int intensity = points1[currentPointIndex];
                listView1.didAddWithFloatingView(intensity);
            }
        }

        if (currentPointIndex < recordCount2) {
            if (points2 != null) {
                int intensity = points2[currentPointIndex];
                listView2.didAddWithFloatingView(intensity);
            }
        }

        currentPointIndex ++;
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
    }

    /**
     * Mode 0 replays the same wave, and mode 1 moves forward and wraps from the last wave to 0.
     * Mode 2 picks a random index, which may be the current one. Any other stored value leaves
     * playback finished with the timer still running.
     */
    private void playFinished() {
        int playSort = SettingManager.getInstance().getSort(this);
        if (playSort == 0) {        // dan qu
            selectAtIndex(currentWaveIndex);
        } else if (playSort == 1) {         // shun xu
            int nextIndex = currentWaveIndex + 1;
            if (nextIndex >= waveInfoList.size()) {
                nextIndex = 0;
            }
            selectAtIndex(nextIndex);
        } else if (playSort == 2) {         // sui ji
            int index = getRandomNumber(0, waveInfoList.size() - 1);
            selectAtIndex(index);
        }
    }

    /**
     * Takes a number from 0 to 99 and reduces it modulo the range size. With five waves, min 0 and
     * max 4, a random value of 0.737 gives 73 % 5 = 3.
     */
    private int getRandomNumber(int min, int max) {
        return min + (int)(Math.random()*100)%(max-min+1);
    }

    public void onClick(View v) {
        // The sort icon and label count as the sort button, and they are matched by reference
        // instead of by id.
        if (v.getId() == sortBtn.getId() || v == sortIV || v == sortTV) {
            sortButtonClicked();
        } else if (v.getId() == playBtn.getId()) {
            playBtnClicked();
        } else if (v.getId() == nextBtn.getId()) {
            nextBtnClicked();
        } else if (v.getId() == preBtn.getId()) {
            preBtnClicked();
        }
    }

    /**
     * Any mode other than 0 or 1 shows the random icon and label. The icon's size is set in dp for
     * each mode.
     */
    private void updateSortButton() {
        String title = "";
        int width = 0;
        int height = 0;
        int resID = 0;
        int type = SettingManager.getInstance().getSort(this);
        if (type == 0) {
            title = getString(R.string.mode_danqu);
            width = Dimen.dpToPixel(22);
            height = Dimen.dpToPixel(25);
            resID = R.mipmap.mode_dan;
        } else if (type == 1) {
            title = getString(R.string.mode_shunxu);
            width = Dimen.dpToPixel(22);
            height = Dimen.dpToPixel(20);
            resID = R.mipmap.mode_shun;
        } else {
            title = getString(R.string.mode_suiji);
            width = Dimen.dpToPixel(22);
            height = Dimen.dpToPixel(22);
            resID = R.mipmap.mode_random;
        }

        sortIV.setBackgroundResource(resID);
        sortTV.setText(title);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sortIV.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        sortIV.setLayoutParams(layoutParams);
    }

    /**
     * Cycles the stored mode 0 → 1 → 2 → 0 and saves it, and the new mode applies when the current
     * wave ends. A stored value outside 0 to 2 is saved back unchanged.
     */
    private void sortButtonClicked() {
        Log.d("sort", "sortButtonClicked");
        int type = SettingManager.getInstance().getSort(this);
        if (type == 0) {
            type = 1;
        } else if (type == 1) {
            type = 2;
        } else if (type == 2) {
            type = 0;
        }

        SettingManager.getInstance().setSort(this, type);
        updateSortButton();
    }

    private void updatePlayButton() {
        int resID = isPlaying ? R.mipmap.wave_pause : R.mipmap.wave_play;
        playIV.setBackgroundResource(resID);
    }

    /**
     * Pausing stops the timer and the device output. Resuming sends the point at currentPointIndex
     * at once and then restarts the timer.
     */
    private void playBtnClicked() {
        if (isPlaying) {
            isPlaying = false;
            stopVibrate();
        } else {
            isPlaying = true;
            timeReach();
            startTimer();
        }

        updatePlayButton();
    }

    private void nextBtnClicked() {
        int nextIndex = currentWaveIndex + 1;
        if (nextIndex >= waveInfoList.size()) {
            nextIndex = 0;
        }
        selectAtIndex(nextIndex);
    }

    /**
     * Wraps from the first wave to the last one. With five waves, index 0 goes to 4.
     */
    private void preBtnClicked() {
        int preIndex = currentWaveIndex - 1;
        if (preIndex < 0) {
            preIndex = waveInfoList.size() - 1;
        }
        selectAtIndex(preIndex);
    }

    /**
     * Only waves with a positive umid send the request, and a failed reply is ignored.
     */
    private void giveLike() {
        if (waveInfo.umid <= 0) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("umid", waveInfo.umid);

        getApiWave().giveLike(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData rspData) {
                if (null == rspData || rspData.code != ResponseData.successCode) {
                    return;
                }
                giveLikeResponse(rspData.data);
            }
        });
    }

    private void giveLikeResponse(Object rspData) {

    }

    private ApiWave getApiWave() {
        if (apiWave == null) {
            apiWave = new ApiWave(this);
        }
        return apiWave;
    }

    @Override
    public void addShapeFinished(PlayShapeListView listView, float intensity, final int count) {
        Log.d("intensity", "intensity:" + intensity);
        // The list view's intensity is scaled by 100 and truncated, so 0.456 is sent as 45.
        final int finalProgress = (int)(intensity * 100);
        if (listView == listView1) {
            // When count is past channel 2's count, both channels are sent in one command, with
            // channel 2 at 0.
            if (count > recordCount2) {
                BluetoothControl.getInstance().sendControlBoth(finalProgress, 0);
            } else {
                BluetoothControl.getInstance().sendControl1(finalProgress);
            }
        } else if (listView == listView2) {
            // Staggered so the two channels' commands do not collide
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendListview2IntensityDelay(finalProgress, count);
                }
            }, 50);
        }
    }

    private void sendListview2IntensityDelay(int finalProgress, int count) {
        // Mirror of the channel 1 case. When count is past channel 1's count, both channels are
        // sent, with channel 1 at 0.
        if (count > recordCount1) {
            BluetoothControl.getInstance().sendControlBoth(0, finalProgress);
        } else {
            BluetoothControl.getInstance().sendControl2(finalProgress);
        }
    }

    private void sendListview1Intensity(int finalProgress) {
        if (isPlaying == false) {
            BluetoothControl.getInstance().stopOnce();
            return;
        }

        BluetoothControl.getInstance().sendControl1(finalProgress);
    }

    /**
     * Unlike onStop, this sends the close-device command to the Bluetooth device as well as
     * stopping the timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        isPlaying = false;
        stopAll();
    }
}
