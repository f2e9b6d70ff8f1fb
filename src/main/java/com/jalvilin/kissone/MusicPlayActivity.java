/*
 * Runs a single-song player screen on top of the shared MusicPlayerManager singleton, which does
 * the actual playback and calls back into this activity as its listener. On creation it reads the
 * "song" and "songList" extras. If the manager already has the same song it only binds to the
 * running playback; otherwise it starts that song. The buttons, the slider and the loop button all
 * act on the manager. The loop mode is stored in the "setting" preferences under "loop_mode" and
 * copied into the manager, while a spinning image animator follows the play or pause state.
 */
package com.jalvilin.kissone;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.MusicSlider;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.interfaces.SliderValueChangeListener;
import com.jalvilin.kissone.managers.BlueControllerLib;
import com.jalvilin.kissone.managers.MusicPlayerManager;
import com.jalvilin.kissone.tools.RejoEnum;
import com.jalvilin.kissone.tools.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayActivity extends WSBaseActivity implements View.OnClickListener, MusicPlayerManager.MusicPlayerManagerListener {
    private CustomNavigationBar navigationBar;
    private MusicSlider mPlayerSlider;
    private TextView mCurrentTime, mTotalTime;
    private ImageView controlPlayPauseButton, preButton, nextButton;
    private ImageView loopLogo1, loopLogo2, loopLogo3;
    private TextView loopTV;
    private Song song;
    private List<Song> songList = new ArrayList<>();
    private View loopBtn;
    /**
     * Last positive duration in milliseconds received in updatePlayProgress, used to turn a slider
     * fraction into a seek position; it stays 0 until the first progress callback, so a drag
     * before then seeks to 0.
     */
    private int mDuration;
    private boolean isPlay = true;

    private TextView songName, singer;
    private TextView logTv;
    private String logStr = "";

    //6s转完一圈
    ObjectAnimator oa;
    private ImageView playingIv;

    /**
     * Current loop mode, loaded from preferences in initViews and written into the manager by
     * playSong, bindSong and setMusicLoop so both sides agree.
     */
    private RejoEnum.MusicLoop musicLoop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_play);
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
        navigationBar.setTitle("");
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

        logTv = findViewById(R.id.logTv);
        logTv.setVisibility(View.GONE);

        songName = findViewById(R.id.songName);
        singer = findViewById(R.id.singer);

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
        playingIv = findViewById(R.id.playingIv);

        LinearInterpolator lin = new LinearInterpolator();
        // Rotates the image from 0 to 360 degrees with a linear interpolator and repeats without
        // end; it starts before the playback state is known, and updatePlayPauseButton later
        // pauses or restarts it.
        oa = ObjectAnimator
                .ofFloat(playingIv, "rotation", 0.0f, 360.0f);
        oa.setDuration(6000);
        oa.setInterpolator(lin);
        oa.setRepeatCount(ValueAnimator.INFINITE);
        oa.start();

        loopTV = findViewById(R.id.loop_title);
        loopBtn = findViewById(R.id.loop_btn);
        loopBtn.setOnClickListener(this);

        //进度条
        mPlayerSlider.setValueChangeListener(new SliderValueChangeListener() {
            @Override
            public void updateProgress(float progress, boolean isInterationOp) {
                // The slider passes a 0..1 fraction plus a flag for user-driven changes; only the
                // flagged ones lead to a seek, so programmatic setProgress calls from
                // updatePlayProgress do not seek back.
                playerUpdateProgress(progress, isInterationOp);
            }
        });

        // Must run after the loop views are found above, because updateLoopUI writes to them.
        musicLoop = getMusicLoop();
        updateLoopUI();
    }

    private void initData() {
        Intent intent = getIntent();
        song = (Song) intent.getSerializableExtra("song");
        // Unchecked cast; the list may be null if the extra is missing, and it is handed to the
        // manager as is.
        songList = (List<Song>) intent.getSerializableExtra("songList");
        // Without a "song" extra nothing is played and the title and singer stay as laid out.
        if (song != null) {
            songName.setText(song.name);
            singer.setText(song.singer);
            playingSong(song, songList);
        }
    }

    @Override
    public void onClick(View v) throws IllegalStateException {
        int i = v.getId();
        // Play or pause is chosen from the manager's real state, not from the icon, so the two
        // cannot drift apart after a callback.
        boolean isPlaying = MusicPlayerManager.getInstance().getIsPlaying();
        if (i == R.id.control_play_pause) {
            // While BlueControllerLib reports isRtcCalling, the button only shows its alert and
            // leaves playback untouched.
            if (BlueControllerLib.getInstance().isRtcCalling()) {
                BlueControllerLib.getInstance().showRtcAlert();
                return;
            }

            if (isPlaying) {
                updatePlayPauseButton(false);
                MusicPlayerManager.getInstance().pause();
            } else {
                updatePlayPauseButton(true);
                MusicPlayerManager.getInstance().play();
            }
        } else if (i == R.id.control_pre) {
            MusicPlayerManager.getInstance().playPre();
        } else if (i == R.id.control_next) {
            MusicPlayerManager.getInstance().playNext();
        } else if (i == R.id.loop_btn) {
            changeLoopMode();
        }
    }

    private RejoEnum.MusicLoop getMusicLoop() {
        SharedPreferences pre = getSharedPreferences("setting", MODE_PRIVATE);
        // Falls back to code 0 when no mode was ever saved, then maps the code through
        // getMusicLoopByCode.
        int loop = pre.getInt("loop_mode", 0);
        return RejoEnum.MusicLoop.getMusicLoopByCode(loop);
    }

    private void setMusicLoop(int loop) {
        musicLoop = RejoEnum.MusicLoop.getMusicLoopByCode(loop);
        updateLoopUI();

        SharedPreferences pre = getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt("loop_mode", loop);
        // commit writes synchronously, so the saved mode is on disk before the manager is updated.
        editor.commit();

        MusicPlayerManager.getInstance().musicLoop = musicLoop;
    }

    private void updateLoopUI() {
        String loopTitle = "";
        // Exactly one of the three logos is shown per mode; a value matching none of them leaves
        // the logos as they were and clears the title.
        if (musicLoop == RejoEnum.MusicLoop.MusicLoopDan) {
            loopLogo1.setVisibility(View.VISIBLE);
            loopLogo2.setVisibility(View.GONE);
            loopLogo3.setVisibility(View.GONE);
            loopTitle = getString(R.string.single_play);
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopShun) {
            loopLogo1.setVisibility(View.GONE);
            loopLogo2.setVisibility(View.VISIBLE);
            loopLogo3.setVisibility(View.GONE);
            loopTitle = getString(R.string.shunxu_plan);
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopRandom) {
            loopLogo1.setVisibility(View.GONE);
            loopLogo2.setVisibility(View.GONE);
            loopLogo3.setVisibility(View.VISIBLE);
            loopTitle = getString(R.string.random_plan);
        }
        loopTV.setText(loopTitle);
    }

    /**
     * Registers this activity as the manager's listener, hands over the list and mode, and starts
     * the song; any exception is printed and swallowed, and because updateUI comes after playSong,
     * a failure leaves the old labels.
     */
    public void playSong(Song song, List<Song> songList) {
        try {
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
     * Reattaches to a song that is already playing without restarting it. updateUI first sets the
     * button to playing, then the manager's real state overrides it, and the slider and times jump
     * to the current position.
     */
    public void bindSong(Song song, List<Song> songList) {
        MusicPlayerManager.getInstance().musicLoop = musicLoop;
        MusicPlayerManager.getInstance().managerListener = this;
        MusicPlayerManager.getInstance().songList = songList;
        updateUI(song);

        boolean isPlaying = MusicPlayerManager.getInstance().getIsPlaying();
        updatePlayPauseButton(isPlaying);

        int duration = MusicPlayerManager.getInstance().getDuration();
        int currentPosition = MusicPlayerManager.getInstance().getCurrentPosition();

        updatePlayProgress(duration, currentPosition);
    }

    private void updateUI(Song song) {
        songName.setText(song.name);
        singer.setText(song.singer);
        // Always shows the playing state; bindSong corrects it afterward from the manager.
        updatePlayPauseButton(true);
    }

    public void releaseAndStop() throws IllegalStateException {
        // Called from onDestroy, so leaving the screen ends playback through the manager.
        MusicPlayerManager.getInstance().releaseUnderDestroy();
        updatePlayPauseButton(false);
    }

    private void changeLoopMode() {
        // Cycles MusicLoopDan to MusicLoopShun to MusicLoopRandom and back to MusicLoopDan, then
        // persists the new code.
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
    public void logMsg(String msg) {
    }

    @Override
    public void updatePlayProgress(int duration, int currentPosition) {
        // A zero or negative duration is skipped to avoid dividing by zero, leaving the slider,
        // labels and mDuration unchanged.
        if (duration > 0) {
            // Example: duration 240000 and position 60000 give progress 0.25.
            float progress = (float) currentPosition / duration;
            mPlayerSlider.setProgress(progress);
            // Milliseconds become whole seconds by integer division, so 59999 becomes 59.
            String current = TimeUtil.timeStringByDuration(currentPosition / 1000);
            String total = TimeUtil.timeStringByDuration(duration / 1000);
            mCurrentTime.setText(current);
            mTotalTime.setText(total);

            mDuration = duration;
        }
    }

    @Override
    public void updateCurrentSong(Song song) {
        updateUI(song);
    }

    @Override
    public void updatePlayPauseButton(boolean isPlaying) {
        if (isPlaying) {
            oa.start();
            controlPlayPauseButton.setImageResource(R.mipmap.control_playing);
        } else {
            oa.pause();
            controlPlayPauseButton.setImageResource(R.mipmap.control_pause);
        }
    }

    public void playerUpdateProgress(float progress, boolean isInterationOp) throws IllegalStateException {
        if (isInterationOp) {
            // Example: mDuration 240000 and progress 0.5 give a seek to 120000.
            int seek = (int) (mDuration * progress);
            MusicPlayerManager.getInstance().seekTo(seek);
        }
    }

    private void intensityUpdateProgress(float progress, boolean isInterationOp) {
        SharedPreferences pre = getSharedPreferences("system", MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat("intensity", progress);
        editor.commit();
    }


    /**
     * Only pauses when the manager reports playing, so calling it while paused changes neither the
     * icon nor the manager.
     */
    public void pause() throws IllegalStateException {
        boolean isPlaying = MusicPlayerManager.getInstance().getIsPlaying();
        if (isPlaying) {
            updatePlayPauseButton(false);
            MusicPlayerManager.getInstance().pause();
        }
    }

    private void playingSong(Song song, List<Song> songList) {
        Song playingSong = MusicPlayerManager.getInstance().getCurrentPlayingSong();
        if (playingSong == null) {
            playSong(song, songList);
        } else {
            // The same song means an equal id and an equal name; only then is the running playback
            // bound instead of restarted.
            if (playingSong.id == song.id && playingSong.name.equals(song.name)) {
                bindSong(song, songList);
            } else {
                playSong(song, songList);
            }
        }
    }

    @Override
    protected void onDestroy() throws IllegalStateException {
        super.onDestroy();
        // Releases the manager's playback, then cancels the animator and drops it so it no longer
        // holds the image view.
        releaseAndStop();
        if (oa != null) {
            oa.cancel();
            oa = null;
        }
    }
}
