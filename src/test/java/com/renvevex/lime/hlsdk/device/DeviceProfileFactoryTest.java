/*
 * Sets the reported manufacturer through Robolectric's build shadow and checks which device
 * profile the factory picks. It also checks the Vuzix capture width and the flash-mode defaults.
 */
package com.renvevex.lime.hlsdk.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileFactoryTest {

    private static DeviceProfile profileFor(String manufacturer) {
        // The manufacturer is set before the factory is built, so each profile is picked from the
        // name passed here.
        ShadowBuild.setManufacturer(manufacturer);
        return new DeviceProfileFactory().getDeviceProfile();
    }

    @Test
    public void manufacturerPicksTheProfile() {
        DeviceProfile vuzix = profileFor("VUZIX");
        assertEquals(DeviceType.VUZIX, vuzix.getDeviceType());
        assertEquals(170, vuzix.getPreferredCaptureWidth());
        assertEquals("off", vuzix.getDefaultCameraFlashMode());
        // Vuzix must be the whole name; RealWear and Zebra only have to appear in it.
        assertEquals(DeviceType.ANDROID, profileFor("Vuzix Corp").getDeviceType());
        assertEquals(DeviceType.REALWEAR, profileFor("RealWear inc.").getDeviceType());
        assertEquals(DeviceType.ZEBRA, profileFor("Zebra Technologies").getDeviceType());
        // A manufacturer outside the special cases gets the "auto" flash mode, unlike Vuzix's
        // "off".
        assertEquals("auto", profileFor("Google").getDefaultCameraFlashMode());
    }
}
