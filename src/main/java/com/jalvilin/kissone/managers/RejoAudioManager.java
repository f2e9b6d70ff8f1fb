/*
 * Holds a process-wide AudioManagerListener and forwards audio focus changes to it through an
 * OnAudioFocusChangeListener. That forwarding listener is built only when the RECORD_AUDIO
 * permission is granted, and abandonAudioFocus uses the same permission check before giving up
 * focus. setContext must run before abandonAudioFocus, which reads mContext.
 */
package com.jalvilin.kissone.managers;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;

import com.blankj.utilcode.util.PermissionUtils;
import com.jalvilin.kissone.interfaces.AudioManagerListener;

public class RejoAudioManager {

    private static volatile RejoAudioManager singleton;
    private Context mContext;
    /**
     * MusicPlayerManager assigns itself here before each focus request.
     */
    public AudioManagerListener audioManagerListener;
    /**
     * Stays null until initAudioFocusChangeListener runs with the permission granted.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = null;

    public static RejoAudioManager getInstance() {
        if (singleton == null) {
            synchronized (RejoAudioManager.class) {
                if (singleton == null) {
                    singleton = new RejoAudioManager();
                }
            }
        }
        return singleton;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void requestAudioFocus() {
    }

    public void requestLossAudioFocus() {
    }

    private void initAudioFocusChangeListener() {
        if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (audioManagerListener != null) {
                        audioManagerListener.audioFocusChange(focusChange);
                    }
                }
            };
        }
    }

    public void abandonAudioFocus() {
        if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(mAudioFocusChangeListener);
            }
        }
    }
}
