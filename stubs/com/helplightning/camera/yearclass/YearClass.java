// Stands in for the camera-device library (com.helplightning.camera.yearclass): the best call profile this device can capture.
package com.helplightning.camera.yearclass;

import com.helplightning.camera.CallProfile;

public final class YearClass {
    private static final long HD_MIN_FREQ_KHZ = 1_500_000;
    private static CallProfile profile;

    private YearClass() {
    }

    /** HD needs four cores at 1.5 GHz or more (an unknown frequency counts as enough); below that SD. */
    public static synchronized CallProfile get() {
        if (profile == null) {
            long freq = DeviceInfo.getCPUMaxFreqKHz();
            boolean fast = freq < 0 || freq >= HD_MIN_FREQ_KHZ;
            profile = DeviceInfo.getNumberOfCPUCores() >= 4 && fast ? CallProfile.HD : CallProfile.SD;
        }
        return profile;
    }
}
