// Stands in for the camera-device library (com.helplightning.camera.yearclass): the CPU facts a device class is judged by.
package com.helplightning.camera.yearclass;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class DeviceInfo {
    private static final File CPU_DIR = new File("/sys/devices/system/cpu");

    private DeviceInfo() {
    }

    public static int getNumberOfCPUCores() {
        File[] cores = CPU_DIR.listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        return cores != null && cores.length > 0 ? cores.length : Runtime.getRuntime().availableProcessors();
    }

    /** The highest maximum frequency of any core in kHz, or -1 when the system does not tell. */
    static long getCPUMaxFreqKHz() {
        long max = -1;
        for (int i = 0; i < getNumberOfCPUCores(); i++) {
            File file = new File(CPU_DIR, "cpu" + i + "/cpufreq/cpuinfo_max_freq");
            try {
                max = Math.max(max, Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim()));
            } catch (Exception e) {
                // this core does not report a frequency
            }
        }
        return max;
    }

    public static String getCPUMaxFreqGHzString() {
        long kHz = getCPUMaxFreqKHz();
        return kHz < 0 ? "unknown" : String.format(Locale.US, "%.2f GHz", kHz / 1_000_000.0);
    }
}
