/*
 * Saves a fully filled BTDeviceInfo through the DeviceManager singleton and reads it back,
 * checking that every field survives the round trip. The test first checks that nothing is stored,
 * so the later read can only come from this save.
 */
package com.jalvilin.kissone.blueUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerTest {

    @Test
    public void theSavedDeviceIsReadBackWithEveryField() {
        Application app = RuntimeEnvironment.getApplication();
        // With nothing saved, the read gives null and not an empty object.
        assertNull(DeviceManager.getInstance().getCurrentDeviceInfo(app));

        BTDeviceInfo device = new BTDeviceInfo();
        device.deviceId = 12;
        device.address = "AA:BB:CC:DD:EE:01";
        device.localName = "SYQ1";
        device.displayName = "Egg";
        device.toyType = 3;
        device.madaCount = 2;
        device.madaType = 5;
        // The two flags are set to opposite values and the numbers all differ (12, 3, 2, 5), so a
        // store that dropped a field or swapped two columns would fail.
        device.isBleDevice = false;
        device.isHotDevice = true;
        DeviceManager.getInstance().saveDeviceInfo(app, device);

        BTDeviceInfo read = DeviceManager.getInstance().getCurrentDeviceInfo(app);
        assertEquals(12, read.deviceId);
        assertEquals("AA:BB:CC:DD:EE:01", read.address);
        assertEquals("SYQ1", read.localName);
        assertEquals("Egg", read.displayName);
        assertEquals(3, read.toyType);
        assertEquals(2, read.madaCount);
        assertEquals(5, read.madaType);
        assertFalse(read.isBleDevice);
        assertTrue(read.isHotDevice);
    }
}
