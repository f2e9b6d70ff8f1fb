/*
 * Checks that SettingsContentObserver reports the music volume rescaled to 15 steps, for two
 * different device maximums set through Robolectric's audio manager shadow.
 */
package com.jalvilin.kissone.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsContentObserverTest {

    @Test
    public void musicVolumeIsReportedOnFifteenStepsWhateverTheDeviceRange() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        SettingsContentObserver observer = new SettingsContentObserver(app, null);

        audio.setStreamMaxVolume(30);
        audio.setStreamVolume(13);
        // 13 of 30 is 6.5 on the 15-step scale and is reported as 6.
        assertEquals(6, observer.getVolumn());
        audio.setStreamMaxVolume(7);
        audio.setStreamVolume(7);
        // Full volume on a short range of 7 maps to the top step, 15.
        assertEquals(15, observer.getVolumn());
    }
}
