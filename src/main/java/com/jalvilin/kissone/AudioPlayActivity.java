/*
 * Plays a recorded item and the list it came from through the shared MusicPlayerManager singleton,
 * and shows the playback state on screen. onCreate builds the views and restores the saved loop
 * mode. It then turns the "recordInfo" and "recordList" extras into Song objects and either
 * reattaches to a song that is already playing or starts it. While bound, the activity is the
 * manager's listener, so progress, current-song and play/pause changes arrive through the callback
 * methods. The manager's musicLoop, managerListener and songList fields are overwritten on every
 * bind. Destroying the activity releases the player.
 */
package com.jalvilin.kissone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.MusicSlider;
import com.jalvilin.kissone.dataModels.RecordInfo;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.interfaces.SliderValueChangeListener;
import com.jalvilin.kissone.managers.BlueControllerLib;
import com.jalvilin.kissone.managers.MusicPlayerManager;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.RejoEnum;
import com.jalvilin.kissone.tools.TimeUtil;
import com.william.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayActivity extends WSBaseActivity implements View.OnClickListener,
        MusicPlayerManager.MusicPlayerManagerListener{

    private CustomNavigationBar navigationBar;
    private RoundImageView playLogo;
    private MusicSlider mPlayerSlider;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private ImageView controlPlayPauseButton;
    private ImageView preButton;
    private ImageView nextButton;
    private View loopBtn;
    private TextView loopTV;
    private ImageView loopLogo1;
    private ImageView loopLogo2;
    private ImageView loopLogo3;

    /**
     * Holds the playlist built from the "recordList" extra, filled once in initData and handed to
     * the manager.
     */
    private List<Song> songList = new ArrayList<>();
    private Song song;
    private RejoEnum.MusicLoop musicLoop;
    /**
     * Holds the last duration reported to updatePlayProgress. playerUpdateProgress multiplies it
     * by the slider progress, so a drag before the first progress update seeks to 0.
     */
    private int mDuration;
    private boolean isPlay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_play);

        setAndroidNativeLightStatusBar(false);

        initViews();

        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {

        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {
            }
        };

        playLogo = findViewById(R.id.play_logo);

        mPlayerSlider = findViewById(R.id.player_slider);

        mCurrentTime = findViewById(R.id.time_start);

        mTotalTime = findViewById(R.id.time_end);

        controlPlayPauseButton = findViewById(R.id.control_play_pause);

        preButton = findViewById(R.id.control_pre);

        nextButton = findViewById(R.id.control_next);

        controlPlayPauseButton.setOnClickListener(this);
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        loopLogo1 = findViewById(R.id.loop_logo1);
        loopLogo2 = findViewById(R.id.loop_logo2);
        loopLogo3 = findViewById(R.id.loop_logo3);

        loopTV = findViewById(R.id.loop_title);
        loopBtn = findViewById(R.id.loop_btn);

        loopBtn.setOnClickListener(this);

        // The second flag is passed through as fromUser, and playerUpdateProgress seeks only when
        // it is true.
        mPlayerSlider.setValueChangeListener(new SliderValueChangeListener() {
            @Override
            public void updateProgress(float progress, boolean finished) throws IllegalStateException {
                playerUpdateProgress(progress, finished);
            }
        });

        // The loop mode is restored here so updateLoopUI can show the matching icon and title.
        // playSong and bindSong later copy it into the manager.
        musicLoop = getMusicLoop();
        updateLoopUI();
    }

    private void initData() {
        Intent intent = getIntent();
        RecordInfo item = (RecordInfo)intent.getSerializableExtra("recordInfo");
        List<RecordInfo> recordInfos = (List<RecordInfo>)intent.getSerializableExtra("recordList");
        // Without a "recordInfo" extra the screen stays empty and nothing plays.
        if (item == null) {
            return;
        }

        song = new Song();
        song.name = item.name;
        song.id = item.id;
        song.path = item.path;
        song.duration = (int)item.duration;
        song.cover = item.cover;

        updateInfoUI(song);

        for (int i = 0; i < recordInfos.size(); i++) {
            RecordInfo info = recordInfos.get(i);
            Song songTmp = new Song();
            songTmp.name = info.name;
            songTmp.id = info.id;
            songTmp.path = info.path;
            songTmp.duration = (int)info.duration;
            songTmp.cover = info.cover;

            songList.add(songTmp);
        }

        // Chooses between reattaching to current playback and starting this song; see playingSong.
        playingSong(song, songList);
    }

    @Override
    public void onClick(View v) throws IllegalStateException {

        int buttonId = v.getId();
        boolean playing = MusicPlayerManager.getInstance().getIsPlaying();
        if (buttonId == R.id.control_play_pause) {
            // While an RTC call is active, this button only shows the alert and leaves playback as
            // it was.
            if (BlueControllerLib.getInstance().isRtcCalling()) {
                BlueControllerLib.getInstance().showRtcAlert();
                return;
            }

            // Both branches act on the manager's playing state as read once above, and switch the
            // icon before calling the manager.
            if (playing) {
                updatePlayPauseButton(false);
                MusicPlayerManager.getInstance().pause();
            } else {
                updatePlayPauseButton(true);
                MusicPlayerManager.getInstance().play();
            }
        } else if (buttonId == R.id.control_pre) {
            MusicPlayerManager.getInstance().playPre();
        } else if (buttonId == R.id.control_next) {
            MusicPlayerManager.getInstance().playNext();
        } else if (buttonId == R.id.loop_btn) {
            changeLoopMode();
        }
    }

    private RejoEnum.MusicLoop getMusicLoop() {
        SharedPreferences preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Reads the stored code from the "setting" preferences and falls back to 0 when none has
        // been saved. getMusicLoopByCode maps the code to a mode.
        return RejoEnum.MusicLoop.getMusicLoopByCode(preferences.getInt("loop_mode", 0));
    }

    private void setMusicLoop(int code) {
        musicLoop = RejoEnum.MusicLoop.getMusicLoopByCode(code);
        updateLoopUI();

        // commit writes synchronously, so the chosen mode is on disk before this method returns.
        SharedPreferences.Editor editor = getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putInt("loop_mode", code);
        editor.commit();


        // The manager also receives the new mode, so the change applies to the playback in
        // progress as well as to the next start.
        MusicPlayerManager.getInstance().musicLoop = musicLoop;
    }

    private void updateLoopUI() {
        String title = "";
        // Each known mode shows one of the three icons. If musicLoop matches none of them, the
        // title is set empty and the icons keep their previous visibility.
        if (musicLoop == RejoEnum.MusicLoop.MusicLoopDan) {
            loopLogo1.setVisibility(View.VISIBLE);
            loopLogo2.setVisibility(View.GONE);
            loopLogo3.setVisibility(View.GONE);
            title = getString(R.string.single_play);
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopShun) {
            loopLogo1.setVisibility(View.GONE);
            loopLogo2.setVisibility(View.VISIBLE);
            loopLogo3.setVisibility(View.GONE);
            title = getString(R.string.shunxu_plan);
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopRandom) {
            loopLogo1.setVisibility(View.GONE);
            loopLogo2.setVisibility(View.GONE);
            loopLogo3.setVisibility(View.VISIBLE);
            title = getString(R.string.random_plan);
        }

        loopTV.setText(title);
    }

    public void playSong(Song song, List<Song> songList) {
        try {
            // The manager fields are set before playSong, so playback starts with this listener,
            // this loop mode and this playlist. Any exception is printed and swallowed, and then
            // updateUI is skipped.
            MusicPlayerManager.getInstance().musicLoop = musicLoop;
            MusicPlayerManager.getInstance().managerListener = this;
            MusicPlayerManager.getInstance().songList = songList;

            MusicPlayerManager.getInstance().playSong(song);
            updateUI(song);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reattaches to a song the manager is already playing, without restarting it. The method
     * points the manager at this activity and list, then copies the manager's play state, duration
     * and position onto the screen.
     */
    public void bindSong(Song song, List<Song> songList) {

        MusicPlayerManager.getInstance().musicLoop = musicLoop;
        MusicPlayerManager.getInstance().managerListener = this;
        MusicPlayerManager.getInstance().songList = songList;

        updateUI(song);
        updatePlayPauseButton(MusicPlayerManager.getInstance().getIsPlaying());
        updatePlayProgress(MusicPlayerManager.getInstance().getDuration(),
                    MusicPlayerManager.getInstance().getCurrentPosition());
    }

    private void updateUI(Song song) {
        updateInfoUI(song);
        // updateUI always shows the playing icon; bindSong overrides it right after with the
        // manager's real state.
        updatePlayPauseButton(true);
    }

    public void releaseAndStop() throws IllegalStateException {
        // Called from onDestroy, so leaving this screen releases the player instead of letting
        // playback continue.
        MusicPlayerManager.getInstance().releaseUnderDestroy();
        updatePlayPauseButton(false);
    }

    private void changeLoopMode() {
        // Cycles MusicLoopDan to MusicLoopShun to MusicLoopRandom and back to MusicLoopDan.
        // setMusicLoop then saves the new code and pushes the mode to the manager.
        if (musicLoop == RejoEnum.MusicLoop.MusicLoopDan) {
            musicLoop = RejoEnum.MusicLoop.MusicLoopShun;
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopShun) {
            musicLoop = RejoEnum.MusicLoop.MusicLoopRandom;
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopRandom) {
            musicLoop = RejoEnum.MusicLoop.MusicLoopDan;
        }
        setMusicLoop(musicLoop.getCode());

        updateLoopUI();
    }

    private void playFinished() {
    }

    @Override
    public void updatePlayProgress(int duration, int currentPosition) {
        // A zero or negative duration is ignored. This avoids dividing by zero and leaves the
        // slider and the labels unchanged.
        if (duration <= 0) return;
        // For example, duration 200000 and position 50000 give progress 0.25, and the time
        // formatter receives 50 and 200 after the divisions by 1000.
        float progress = (float) currentPosition / duration;
        int offPos = (int) (Dimen.screenWidth() * progress);
        if (offPos <= 0) {
            offPos = 1;
        }
        mPlayerSlider.setProgress(progress);

        String curPosStr = TimeUtil.timeStringByDuration(currentPosition / 1000);
        String duStr = TimeUtil.timeStringByDuration(duration / 1000);
        mCurrentTime.setText(curPosStr);
        mTotalTime.setText(duStr);

        mDuration = duration;
    }

    @Override
    public void updateCurrentSong(Song song) {
        updateUI(song);
    }

    public void updateInfoUI(Song song) {
        navigationBar.setTitle(song.name, getColor(R.color.white));
        // BitmapFactory.decodeFile returns null when the cover cannot be decoded, which leaves the
        // logo without an image.
        playLogo.setImageBitmap(BitmapFactory.decodeFile(song.cover, new BitmapFactory.Options()));
    }

    @Override
    public void updatePlayPauseButton(boolean playing) {
        if (playing) {
            controlPlayPauseButton.setImageResource(R.mipmap.control_playing);
        } else {
            controlPlayPauseButton.setImageResource(R.mipmap.control_pause);
        }
    }

    public void playerUpdateProgress(float progress, boolean fromUser)
            throws IllegalStateException{
        // For example, mDuration 200000 and a user drag to 0.5 seek to 100000.
        if (fromUser) {
            MusicPlayerManager.getInstance().seekTo((int)(mDuration*progress));
        }
    }

    private void intensityUpdateProgress(float progress, boolean fromUser) {
        SharedPreferences.Editor editor = getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putFloat("intensity", progress);
        editor.commit();
    }

    public void pause() throws IllegalStateException{
        // Does nothing unless the manager reports that it is playing, so calling it twice is
        // harmless.
        if (MusicPlayerManager.getInstance().getIsPlaying()) {
            updatePlayPauseButton(false);
            MusicPlayerManager.getInstance().pause();
        }
    }

    private void playingSong(Song song, List<Song> songList) {
        Song currentSong = MusicPlayerManager.getInstance().getCurrentPlayingSong();
        // The song counts as already playing only if both id and name match. A null current song
        // or any mismatch starts the new song from scratch.
        if (currentSong != null && currentSong.id == song.id && currentSong.name.equals(song.name)) {
            bindSong(song, songList);
        } else {
            playSong(song, songList);
        }
    }

    @Override
    protected void onDestroy() throws IllegalStateException{
        super.onDestroy();

        releaseAndStop();
    }
}
