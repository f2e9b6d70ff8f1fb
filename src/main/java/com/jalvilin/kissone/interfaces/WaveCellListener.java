/*
 * Callbacks for a wave cell to select, upload or delete its WaveInfo.
 */
package com.jalvilin.kissone.interfaces;

import com.jalvilin.kissone.dataModels.WaveInfo;

public interface WaveCellListener {
    public void didSelectedWithWave(WaveInfo waveInfo);
    public void willUploadWave(WaveInfo waveInfo);
    public void willDeleteWave(WaveInfo waveInfo);
}
