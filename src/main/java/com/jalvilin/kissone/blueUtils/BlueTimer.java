/*
 * Runs a CustomTimer and forwards each of its callbacks to an optional BlueTimerListener;
 * startTimer restarts it from scratch and stopTimer discards it.
 */
package com.jalvilin.kissone.blueUtils;

import com.jalvilin.kissone.tools.CustomTimer;

public class BlueTimer {
    private CustomTimer mCustomTimer ;
    public BlueTimer.BlueTimerListener listener ;

    public BlueTimer(){

    }



    public interface BlueTimerListener {
        void onTimerReach() ;
    }

    public void startTimer(){
        // Stopping first always nulls the field, so each start builds a fresh CustomTimer and the
        // null check below always passes.
        stopTimer();
        if(mCustomTimer==null){
            mCustomTimer = new CustomTimer(5000,true) ;
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // Ignores callbacks from a timer that has since been stopped and replaced.
                    if(mCustomTimer==timer){
                        timeReach();
                    }
                }
            } ;
        }
        mCustomTimer.startTimer(true);
    }

    public void stopTimer(){
        if(mCustomTimer!=null){
            mCustomTimer.stopTimer();
            mCustomTimer = null ;
        }
    }

    private void timeReach(){
        if(listener!=null){
            listener.onTimerReach() ;
        }
    }
}
