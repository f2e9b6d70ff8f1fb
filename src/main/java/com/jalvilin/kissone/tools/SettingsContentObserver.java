package com.jalvilin.kissone.tools;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {
    Context context;

    public SettingsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
         }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Writes the recomputed volume to a shared static on every settings change.
        Constants.systemVolumn = getVolumn();
       }

    public int getVolumn(){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int value = 0 ;

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        int lever = maxVolume-minVolume ;
        // The volume on a scale of 15 steps of lever/15, rounded down: a lever of 30 maps volume 14
        // to 7 and 13 to 6, a lever of 7 maps volume 7 to 15; results stay within 0 to 19.
        for(int i=0;i<20;i++){
            if(currentVolume*15>=i*lever){
                value = i ;
            }
        }
        return value ;
    }
}
