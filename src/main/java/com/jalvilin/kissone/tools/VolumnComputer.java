package com.jalvilin.kissone.tools;

public class VolumnComputer {

    /**
     * Maps a peak RMS level in dB (-96..0) onto a toy intensity: -30 dB and quieter give 0 or
     * less (the caller clamps to 0), 0 dB gives 1.
     */
    public static float getIntensityByRMS(int rmsDb) {
        float intensity = (rmsDb + 30) / 30.0f;
        return Math.min(intensity, 1.0f);
    }
}
