/*
 * Callback given the song that finished playing and its loop mode.
 */
package com.jalvilin.kissone.interfaces;

import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.tools.RejoEnum;

public interface MusicLoopListener {
	public void playFinishedSong(Song song, RejoEnum.MusicLoop musicLoop);
}
