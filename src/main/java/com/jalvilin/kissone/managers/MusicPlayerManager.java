/*
 * Plays one Song at a time through a single reused MediaPlayer held by a process-wide singleton,
 * and turns the loudness of the playing audio into vibration commands for BluetoothControl.
 * playSong loads the song asynchronously. Once the song is prepared, it starts playback and a
 * repeating CustomTimer whose ticks call timeReach, which reports progress to managerListener and
 * reads the Visualizer's peak/RMS level to derive an intensity. When a track completes,
 * playFinished picks the next song from songList according to musicLoop. pause, play and
 * releaseUnderDestroy stop or restart that same timer, and releaseUnderDestroy tears everything
 * down so the next playSong builds a new player.
 */
package com.jalvilin.kissone.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.interfaces.AudioManagerListener;
import com.jalvilin.kissone.tools.CommonUtil;
import com.jalvilin.kissone.tools.ContextVal;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.kissone.tools.RejoEnum;
import com.jalvilin.kissone.tools.VolumnComputer;

import java.io.IOException;
import java.util.List;

public class MusicPlayerManager implements AudioManagerListener {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile MusicPlayerManager singleton;
    private Context mContext;
    private Visualizer visualizer;
    private MediaPlayer mediaPlayer;
    private float intensity;
    /**
     * One measurement object is filled again on every timer tick instead of a new one being
     * allocated.
     */
    Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
    private CustomTimer mCustomTimer;
    /**
     * Must be set and non-empty before playPre, playNext, playRandom or an automatic advance,
     * since they all index into it.
     */
    public List<Song> songList;
    private Song mCurrentSong;
    /**
     * If this is null, or any value other than the three handled in playFinished, playback stops
     * after the current track.
     */
    public RejoEnum.MusicLoop musicLoop;
    /**
     * Optional; every call site checks it for null first.
     */
    public MusicPlayerManagerListener managerListener;

    public interface MusicPlayerManagerListener {
        /**
         * Has an empty default, so listeners only need to implement the progress, song and button
         * callbacks.
         */
        default void logMsg(String str) {};
        void updatePlayProgress(int totalLength, int progress);
        void updateCurrentSong(Song song);
        void updatePlayPauseButton(boolean running);
    }

    public static MusicPlayerManager getInstance() {
        if (singleton == null) {
            synchronized (MusicPlayerManager.class) {
                if (singleton == null) {
                    singleton = new MusicPlayerManager();
                }
            }
        }
        return singleton;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Failures while loading are caught at the end of this method and shown as a toast instead of
     * reaching the caller; in that case mCurrentSong keeps its previous value.
     */
    public void playSong(Song song) throws IllegalStateException, IOException, SecurityException, IllegalArgumentException {
        // Falls back to ContextVal and caches the result, so later calls reuse it.
        Context context = mContext != null ? mContext:ContextVal.getContext();
        mContext = context;

        try {

            // The player is created once and reused for every song until releaseUnderDestroy nulls
            // it.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            mediaPlayer.stop();
            // reset returns the player to the idle state that setDataSource requires, whatever
            // state the previous song left it in.
            mediaPlayer.reset();

            LogUtils.e("luow","song.path:" + song.path);
            Uri path = Uri.parse(song.path);

            mediaPlayer.setDataSource(context, path);

            mediaPlayer.prepareAsync();

            // Playback and the timer start only here, once asynchronous preparation finishes, not
            // when playSong returns.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) throws IllegalStateException {
                    mp.start();
                    startTimer();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    int position_current = mp.getCurrentPosition();
                    int position_duration = mp.getDuration();
                    Log.d("position_current", position_current + "");
                    Log.d("position_duration", position_duration + "");
                    // A completion reported at position 0 does not advance to another song.
                    if (position_current > 0){
                        playFinished();
                    }
                }
            });

            // A Visualizer is built only if none exists, so it stays tied to the audio session of
            // the player that existed when it was created.
            setupVisualizer();

            mCurrentSong = song;
            // Registers itself as the focus listener before asking for focus, so focus changes
            // reach audioFocusChange.
            RejoAudioManager.getInstance().audioManagerListener = this;
            RejoAudioManager.getInstance().requestAudioFocus();

        } catch (Exception e) {
            Log.e("luow", "error:" + e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * MusicLoopDan replays the current song, MusicLoopShun moves to the next one with wrap-around,
     * and MusicLoopRandom picks a random entry.
     */
    public void playFinished(){
        if (musicLoop == RejoEnum.MusicLoop.MusicLoopDan){
            didSelectedWithSong(mCurrentSong);
        }else if (musicLoop == RejoEnum.MusicLoop.MusicLoopShun){
            playShunXu();
        }else if (musicLoop == RejoEnum.MusicLoop.MusicLoopRandom){
            playRandom();
        }
    }

    /**
     * The timer is stopped first because timeReach reads mediaPlayer without a null check. Each
     * object is nulled so that playSong and startTimer create new ones later.
     */
    public void releaseUnderDestroy() throws IllegalStateException {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        mCurrentSong = null;
        //停止震动
        BluetoothControl.getInstance().sendStop();
    }

    /**
     * Same teardown, plus it tells the listener to show the stopped state.
     */
    public void releaseAndStop() throws IllegalStateException{
        releaseUnderDestroy();
        if (managerListener != null){
            managerListener.updatePlayPauseButton(false);
        }
    }

    /**
     * Any exception while creating the Visualizer leaves visualizer null, and timeReach then only
     * logs instead of sending an intensity.
     */
    private void setupVisualizer() throws IllegalStateException {
        if (visualizer == null) {
            try {
                visualizer = new Visualizer(this.mediaPlayer.getAudioSessionId());
                visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
                visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
                visualizer.setEnabled(true);

            } catch (Exception ex) {
            }
        }
    }

    /**
     * The timer is created once with the arguments 100 and true and restarted on each call. The
     * identity check drops ticks from a timer that releaseUnderDestroy has already discarded.
     */
    public void startTimer() {
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    public void timeReach(){
        int currentPosition = mediaPlayer.getCurrentPosition();
        int totalLength = mediaPlayer.getDuration();
        // getDuration can report a non-positive value while the length is unknown, so progress is
        // only reported once a real length exists.
        if (totalLength > 0) {
            if (managerListener != null) {
                managerListener.updatePlayProgress(totalLength, currentPosition);
            }
        }

        if (visualizer != null && visualizer.getEnabled()){
            // mRms is in millibels, so multiplying by 0.01 gives decibels, and the cast truncates
            // toward zero: -3050 becomes -30.5, which becomes -30.
            int rs = visualizer.getMeasurementPeakRms(measurement);
            if (rs == Visualizer.SUCCESS){
                int xrms = (int) (measurement.mRms * 0.01);
                // Conversion of the whole-decibel value to an intensity is left to VolumnComputer.
                float actIntensity = VolumnComputer.getIntensityByRMS(xrms);
                if (managerListener != null) {
                    managerListener.logMsg("peak=" + xrms + " ,intensity=" + actIntensity);
                }
                sendCommandWithIntensity(actIntensity);
            }
        }else{
            if (managerListener != null) {
                managerListener.logMsg("visualizer == null");
            }
        }
    }

    /**
     * Scales by 100 and truncates, so 0.425 becomes 42. When a player exists but is not playing,
     * the value is 0, and a negative result is clamped to 0. Both channels receive the same value.
     */
    public void sendCommandWithIntensity(float actIntensity) {
        int intensity = 0;
        if (mediaPlayer == null || mediaPlayer.isPlaying()){
            intensity = (int) (actIntensity * 100);
        }
        intensity = Math.max(0, intensity);
        //设置震动强度
        BluetoothControl.getInstance().sendControlBoth(intensity, intensity);
    }

    /**
     * Matches on id and returns the first hit, or -1 for a null song or one not in songList.
     */
    private int getCurrentSongIndex(Song currentSong){
        if (currentSong == null){
            return -1;
        }

        int songCount = songList.size();
        for (int index = 0; index < songCount; index++){
            Song song = songList.get(index);
            if (currentSong.id == song.id){
                return index;
            }
        }

        return -1;
    }

    /**
     * Moving back from the first song, or from a current song that is not found (-1), wraps
     * around to the last one.
     */
    public void playPre(){
        int currentIndex = getCurrentSongIndex(mCurrentSong);
        if (currentIndex <= 0){
            mCurrentSong = songList.get(songList.size() - 1);
            didSelectedWithSong(mCurrentSong);
        }else{
            mCurrentSong = songList.get(currentIndex - 1);
            didSelectedWithSong(mCurrentSong);
        }
    }

    /**
     * The last index wraps to 0, and a song that is not found (-1) also gives index 0, since -1 +
     * 1 = 0. With three songs, index 2 goes to 0 and index 0 goes to 1.
     */
    public void playNext(){
        int currentIndex = getCurrentSongIndex(mCurrentSong);
        if (currentIndex == songList.size() - 1){
            mCurrentSong = songList.get(0);
            didSelectedWithSong(mCurrentSong);
        }else{
            mCurrentSong = songList.get(currentIndex+1);
            didSelectedWithSong(mCurrentSong);
        }
    }

    /**
     * Same stepping as playNext; playFinished uses it for the MusicLoopShun order.
     */
    private void playShunXu(){
        int currentIndex = getCurrentSongIndex(mCurrentSong);
        if (currentIndex == songList.size() - 1){
            mCurrentSong = songList.get(0);
            didSelectedWithSong(mCurrentSong);
        }else{
            mCurrentSong = songList.get(currentIndex+1);
            didSelectedWithSong(mCurrentSong);
        }
    }

    public void playRandom(){
        int firstIndex = 0;
        int secondIndex = songList.size()-1;
        // The bounds are the first and last valid index; whether the current song can be picked
        // again depends on CommonUtil.
        int playingIndex = CommonUtil.getRandomNumber(firstIndex, secondIndex);
        mCurrentSong = songList.get(playingIndex);
        didSelectedWithSong(mCurrentSong);
    }

    /**
     * The listener is told about the song even when loading failed, because playSong handles its
     * own errors; anything thrown here is discarded.
     */
    private void didSelectedWithSong(Song song){
        try {
            playSong(song);
            if (managerListener != null){
                managerListener.updateCurrentSong(song);
            }
        }catch (Exception e){

        }
    }

    /**
     * Does nothing before the first song has created a player.
     */
    public void seekTo(int milliseconds) throws IllegalStateException {
        if (mediaPlayer == null){
            return;
        }

        mediaPlayer.seekTo(milliseconds);
    }

    public boolean getIsPlaying(){
        if (mediaPlayer != null){
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * The timer is stopped first so no tick sends a new level. Zero is then sent at once and again
     * through MainHandler after 500.
     */
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            if (mCustomTimer != null) {
                mCustomTimer.stopTimer();
            }

            sendCommandWithIntensity(0);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommandWithIntensity(0);
                }
            }, 500);
        }
    }

    /**
     * Resumes the existing player and timer without loading anything, so it does nothing before
     * the first playSong or after releaseUnderDestroy.
     */
    public void play() throws IllegalStateException {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            if (mCustomTimer != null) {
                mCustomTimer.startTimer(true);
            }
            RejoAudioManager.getInstance().audioManagerListener = this;
            RejoAudioManager.getInstance().requestAudioFocus();
        }
    }

    public Song getCurrentPlayingSong(){
        return mCurrentSong;
    }

    public int getCurrentPosition(){
        if (mediaPlayer != null){
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration(){
        if (mediaPlayer != null){
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public void audioFocusChange(int status) {

    }
}
