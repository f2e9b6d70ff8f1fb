/*
 * Callback that receives an audio focus change as an int.
 */
package com.jalvilin.kissone.interfaces;

public interface AudioManagerListener {
    public void audioFocusChange(int focus);
}
