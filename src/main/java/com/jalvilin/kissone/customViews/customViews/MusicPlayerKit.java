/*
 * A player panel that shows the current song, its progress and the loop mode, and drives the
 * shared MusicPlayerManager singleton. playSong starts a track, and bindSong attaches to whatever
 * the manager is already playing. Both first hand the manager the loop mode, the song list and
 * this view as its listener, so progress, song changes and play state come back through the
 * listener callbacks. The loop mode is kept in the "setting" preferences under "loop_mode"; it is
 * read at construction and cycled by the loop button. The switch button animates the panel between
 * a collapsed bar and an expanded view.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.interfaces.MenuSelectedListener;
import com.jalvilin.kissone.interfaces.MusicLoopListener;
import com.jalvilin.kissone.interfaces.SliderValueChangeListener;
import com.jalvilin.kissone.managers.BlueControllerLib;
import com.jalvilin.kissone.managers.MusicPlayerManager;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.RejoEnum;
import com.jalvilin.kissone.tools.TimeUtil;

import java.io.IOException;
import java.util.List;

public class MusicPlayerKit extends FrameLayout implements View.OnClickListener, View.OnTouchListener, MusicPlayerManager.MusicPlayerManagerListener {

    private TextView nameTextView;
    private TextView singerTextView;
    private ImageView thumbImageView;

    /**
     * True while the panel is expanded; the thin progress bar and the small play button are shown
     * only when it is collapsed.
     */
    private boolean mIsFullShow;
    private View mProgressBar;
    private MusicSlider mPlayerSlider;
    private ImageView playPauseButton;
    private ImageView switchButton;

    public MenuSelectedListener menuSelectedListener;

    private TextView mCurrentTime;
    private TextView mTotalTime;
    /**
     * Track length in ms from the last progress callback, used to turn a slider fraction into a
     * seek position. It stays 0 until the first callback, so a touch before then seeks to 0.
     */
    private int mDuration;

    private ImageView controlPlayPauseButton;
    private ImageView preButton;
    private ImageView nextButton;

    private View loopBtn;
    private ImageView loopLogo1;
    private ImageView loopLogo2;
    private ImageView loopLogo3;
    private TextView loopTV;

    private RejoEnum.MusicLoop musicLoop;
    public MusicLoopListener musicLoopListener;

    /**
     * Expanded height in dp; the switch animation moves the panel up by this much.
     */
    final public static int kKitHeight = 250;

    public MusicPlayerKit(Context context) {
        super(context);
        initViews(context);
    }

    public MusicPlayerKit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MusicPlayerKit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_music_player_kit, null);
        addView(view);
        // The touch listener consumes every touch, so touches on the panel do not reach views
        // behind it.
        view.setOnTouchListener(this);
        this.nameTextView = view.findViewById(R.id.music_name);
        this.singerTextView = view.findViewById(R.id.music_singer);
        this.thumbImageView = view.findViewById(R.id.music_thumb);
        this.mProgressBar = view.findViewById(R.id.progress_bar);
        this.mPlayerSlider = view.findViewById(R.id.player_slider);

        this.playPauseButton = view.findViewById(R.id.player_play_pause);
        this.switchButton = view.findViewById(R.id.player_switch);
        this.mCurrentTime = view.findViewById(R.id.time_start);
        this.mTotalTime = view.findViewById(R.id.time_end);
        this.controlPlayPauseButton = view.findViewById(R.id.control_play_pause);
        this.preButton = view.findViewById(R.id.control_pre);
        this.nextButton = view.findViewById(R.id.control_next);

        this.playPauseButton.setOnClickListener(this);
        this.switchButton.setOnClickListener(this);
        this.controlPlayPauseButton.setOnClickListener(this);
        this.preButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);

        this.loopLogo1 = view.findViewById(R.id.loop_logo1);
        this.loopLogo2 = view.findViewById(R.id.loop_logo2);
        this.loopLogo3 = view.findViewById(R.id.loop_logo3);
        this.loopTV = view.findViewById(R.id.loop_title);
        this.loopBtn = view.findViewById(R.id.loop_btn);
        this.loopBtn.setOnClickListener(this);


        // Slider changes go to playerUpdateProgress, which seeks only when the change comes from a
        // touch.
        this.mPlayerSlider.setValueChangeListener(new SliderValueChangeListener() {
            @Override
            public void updateProgress(float value, boolean touch) throws IllegalStateException {
                playerUpdateProgress(value, touch);
            }
        });

        // Needs the loop views found above, because updateLoopUI writes to them.
        this.musicLoop = getMusicLoop();
        this.updateLoopUI();
    }

    private RejoEnum.MusicLoop getMusicLoop() {
        SharedPreferences sharedPreferences = this.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // With no saved value, the code defaults to 0 before RejoEnum maps it to a mode.
        int code = sharedPreferences.getInt("loop_mode", 0);
        return RejoEnum.MusicLoop.getMusicLoopByCode(code);
    }

    /**
     * Applies a mode everywhere: the field and the icons, the saved preference (written
     * synchronously with commit) and the manager, so the manager's next track choice follows the
     * new mode.
     */
    private void setMusicLoop(int code) {
        this.musicLoop = RejoEnum.MusicLoop.getMusicLoopByCode(code);
        this.updateLoopUI();

        SharedPreferences preferences = this.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("loop_mode", code);
        editor.commit();

        MusicPlayerManager.getInstance().musicLoop = this.musicLoop;
    }

    private void updateLoopUI() {
        String loopModelDesc = "";
        // Exactly one of the three logos is shown for each known mode. If musicLoop matches none
        // of them, the logos keep their old visibility and the label is cleared.
        if (this.musicLoop == RejoEnum.MusicLoop.MusicLoopDan) {
            loopLogo1.setVisibility(VISIBLE);
            loopLogo2.setVisibility(GONE);
            loopLogo3.setVisibility(GONE);
            loopModelDesc = this.getContext().getString(R.string.single_play);
        }else if (this.musicLoop == RejoEnum.MusicLoop.MusicLoopShun) {
            loopLogo1.setVisibility(GONE);
            loopLogo2.setVisibility(VISIBLE);
            loopLogo3.setVisibility(GONE);
            loopModelDesc = this.getContext().getString(R.string.shunxu_plan);
        }else if (this.musicLoop == RejoEnum.MusicLoop.MusicLoopRandom) {
            loopLogo1.setVisibility(GONE);
            loopLogo2.setVisibility(GONE);
            loopLogo3.setVisibility(VISIBLE);
            loopModelDesc = this.getContext().getString(R.string.random_plan);
        }
        this.loopTV.setText(loopModelDesc);
    }

    public void playSong(Song song, List<Song> songList) throws IllegalStateException, IOException, SecurityException, IllegalArgumentException {
        // The manager is configured before playSong, so the callbacks it makes while starting
        // already reach this view.
        MusicPlayerManager.getInstance().musicLoop = this.musicLoop;
        MusicPlayerManager.getInstance().managerListener = this;
        MusicPlayerManager.getInstance().songList = songList;
        MusicPlayerManager.getInstance().playSong(song);
        this.updateUI(song);
        // The thumbnail is looked up by name in mipmap; for example, localThumbIndex 3 gives
        // music_logo3. getIdentifier returns 0 when no such resource exists.
        String thumb = String.format("music_logo%d", song.localThumbIndex);
        Context context = this.getContext();
        int id = context.getResources().getIdentifier(thumb, "mipmap", context.getPackageName());
        this.thumbImageView.setImageResource(id);
    }

    public void bindSong(Song song, List<Song> songList) {
        // Unlike playSong, this does not start playback; it copies the manager's real play state
        // and position into the UI.
        MusicPlayerManager.getInstance().musicLoop = this.musicLoop;
        MusicPlayerManager.getInstance().managerListener = this;
        MusicPlayerManager.getInstance().songList = songList;
        this.updateUI(song);
        // Overrides the playing icon that updateUI set, since the manager may be paused.
        this.updatePlayPauseButton(MusicPlayerManager.getInstance().getIsPlaying());
        this.updatePlayProgress(MusicPlayerManager.getInstance().getDuration(), MusicPlayerManager.getInstance().getCurrentPosition());
        // updateUI hid the progress bar, so it is shown again here.
        this.mProgressBar.setVisibility(VISIBLE);
        String thumb = String.format("music_logo%d", song.localThumbIndex);
        Context context = this.getContext();
        int id = context.getResources().getIdentifier(thumb, "mipmap", context.getPackageName());
        this.thumbImageView.setImageResource(id);
    }

    private void updateUI(Song song) {
        // Hides the progress bar and assumes playback. updatePlayProgress shows the bar again near
        // the start of the track, and bindSong shows it straight away.
        this.mProgressBar.setVisibility(INVISIBLE);
        this.nameTextView.setText(song.name);
        this.singerTextView.setText(song.singer);
        this.updatePlayPauseButton(true);
    }

    public void releaseAndStop() throws IllegalStateException {
        // Releases the shared player through the manager and then shows the paused icon.
        MusicPlayerManager.getInstance().releaseUnderDestroy();
        this.updatePlayPauseButton(false);
    }

    @Override
    public void onClick(View v) throws IllegalStateException {
        int viewId = v.getId();
        // Read once before branching, so the play/pause toggle acts on the state at the moment of
        // the tap.
        boolean isPlaying = MusicPlayerManager.getInstance().getIsPlaying();

        if (viewId == this.switchButton.getId()) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.getLayoutParams();
            // Both animation offsets are measured from the bottomToBottom value of this view's
            // ConstraintLayout params.
            int startTop = layoutParams.bottomToBottom;
            // Collapsing: over 250 ms the arrow turns back from 180 to 0 degrees, and translationY
            // goes from kKitHeight dp above startTop to 120 dp above it.
            if (this.mIsFullShow) {
                int endTop = startTop - Dimen.dpToPixel(kKitHeight);
                int smallTop = startTop - Dimen.dpToPixel(120);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(250);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(this.switchButton, "rotation", 180f, 0f),
                        ObjectAnimator.ofFloat(this, "translationY", endTop, smallTop, smallTop));
                animatorSet.start();
                this.mIsFullShow = false;
                playPauseButton.setVisibility(VISIBLE);
                this.mProgressBar.setVisibility(VISIBLE);
            }else {
                // Expanding: the reverse move, from 120 dp to kKitHeight dp above startTop, with
                // the arrow turning to 180 degrees; the small button and the progress bar are
                // hidden.
                int endTop = startTop - Dimen.dpToPixel(kKitHeight);
                int smallTop = startTop - Dimen.dpToPixel(120);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(250);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(this.switchButton, "rotation", 0f, 180f),
                        ObjectAnimator.ofFloat(this, "translationY", smallTop, endTop, endTop));
                animatorSet.start();
                this.mIsFullShow = true;
                playPauseButton.setVisibility(INVISIBLE);
                this.mProgressBar.setVisibility(INVISIBLE);
                // Refreshes the larger control's icon with the state read at the tap.
                this.updatePlayPauseButton(isPlaying);
            }
        }
        else if (viewId == this.playPauseButton.getId() || viewId == this.controlPlayPauseButton.getId()) {
            // Play and pause are blocked while BlueControllerLib reports an active call; the user
            // gets an alert instead.
            if (BlueControllerLib.getInstance().isRtcCalling()) {
                BlueControllerLib.getInstance().showRtcAlert();
                return;
            }

            if (isPlaying) {
                // The icon is switched before the manager is called, so it has already changed if
                // that call throws.
                this.updatePlayPauseButton(false);
                MusicPlayerManager.getInstance().pause();
            }else {
                this.updatePlayPauseButton(true);
                MusicPlayerManager.getInstance().play();
            }
        }else if (viewId == this.preButton.getId()) {
            // Previous and next go straight to the manager, and the panel is not updated here.
            MusicPlayerManager.getInstance().playPre();
        }else if (viewId == this.nextButton.getId()) {
            MusicPlayerManager.getInstance().playNext();
        }else if (viewId == this.loopBtn.getId()) {
            this.changeLoopMode();
        }
    }

    private void changeLoopMode() {
        // Cycles MusicLoopDan → MusicLoopShun → MusicLoopRandom → MusicLoopDan, then saves and
        // applies the result through setMusicLoop.
        if (this.musicLoop == RejoEnum.MusicLoop.MusicLoopDan) {
            this.musicLoop = RejoEnum.MusicLoop.MusicLoopShun;
        }else if (this.musicLoop == RejoEnum.MusicLoop.MusicLoopShun) {
            this.musicLoop = RejoEnum.MusicLoop.MusicLoopRandom;
        }else if (this.musicLoop == RejoEnum.MusicLoop.MusicLoopRandom) {
            this.musicLoop = RejoEnum.MusicLoop.MusicLoopDan;
        }
        this.setMusicLoop(this.musicLoop.getCode());
        this.updateLoopUI();
    }

    @Override
    public void updatePlayProgress(int maxValue, int currentValue) {
        // Ignored while the length is zero or unknown. For example, currentValue 30000 and
        // maxValue 120000 give 0.25: the bar takes a quarter of the screen width (270 px on a 1080
        // px screen), the slider moves to 0.25 and the labels show 30 and 120 seconds.
        if (maxValue > 0) {
            float value = (float) currentValue / (float) maxValue;
            int w = (int) (Dimen.screenWidth() * value);
            // Keeps the bar at least 1 px wide at the very start of the track.
            w = Math.max(w, 1) ;
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mProgressBar.getLayoutParams();
            layoutParams.width = w;
            this.mProgressBar.setLayoutParams(layoutParams);
            this.mPlayerSlider.setProgress(value);
            // The bar is revealed only in the window just after the start, between 0.1% and 1% of
            // the track, and only while the panel is collapsed.
            if (value > 0.001 && value < 0.01) {
                if (!mIsFullShow) {
                    this.mProgressBar.setVisibility(VISIBLE);
                }
            }
            String currentTime = TimeUtil.timeStringByDuration(currentValue / 1000);
            String totalTime = TimeUtil.timeStringByDuration(maxValue / 1000);
            this.mCurrentTime.setText(currentTime);
            this.mTotalTime.setText(totalTime);
            this.mDuration = maxValue;
        }
    }

    @Override
    public void updateCurrentSong(Song song) {
        this.updateUI(song);
    }

    @Override
    public void updatePlayPauseButton(boolean isPlaying) {
        // Picks the small and large button images for the given state; the manager also calls this
        // method as a listener callback.
        if (isPlaying) {
            playPauseButton.setImageResource(R.mipmap.hu_music_samll_play);
            controlPlayPauseButton.setImageResource(R.mipmap.model_play);
        }else {
            playPauseButton.setImageResource(R.mipmap.hu_music_samll_pause);
            controlPlayPauseButton.setImageResource(R.mipmap.model_pause);
        }
    }

    @Override
    public void logMsg(String msg) {
        // Passes straight to the interface's default logMsg.
        MusicPlayerManager.MusicPlayerManagerListener.super.logMsg(msg);
    }

    public void playerUpdateProgress(float progress, boolean touch) {
        // Only user drags seek. For example, with mDuration 200000 and progress 0.5, the player
        // seeks to 100000 ms.
        if (touch) {
            int currentPosition = (int)(mDuration * progress);
            MusicPlayerManager.getInstance().seekTo(currentPosition);
        }
    }

    /**
     * Saves the value under "intensity" in the "system" preferences, whatever the touch flag is.
     */
    private void intensityUpdateProgress(float progress, boolean touch) {
        SharedPreferences preferences = this.getContext().getSharedPreferences("system", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("intensity", progress);
        editor.commit();
    }

    public void pause() throws IllegalStateException {
        // Does nothing unless the manager reports playback, which keeps the icon and the player in
        // step.
        if (MusicPlayerManager.getInstance().getIsPlaying()) {
            this.updatePlayPauseButton(false);
            MusicPlayerManager.getInstance().pause();
        }
    }

    private void playFinished() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
