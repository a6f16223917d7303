// Stand-in for ARCore's ArCoreApk (the device's AR runtime, not served on Maven): AR is reported unavailable unless the run sets -Dcom.google.ar.core.availability=<Availability>.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
    public static final String AVAILABILITY_PROPERTY = "com.google.ar.core.availability";

    public enum Availability {
        UNKNOWN_ERROR, UNKNOWN_CHECKING, UNKNOWN_TIMED_OUT, UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED, SUPPORTED_APK_TOO_OLD, SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isSupported() {
            return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_APK_TOO_OLD || this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus {
        INSTALLED, INSTALL_REQUESTED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        String value = System.getProperty(AVAILABILITY_PROPERTY);
        if (value == null) {
            return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        }
        try {
            return Availability.valueOf(value);
        } catch (IllegalArgumentException e) {
            return Availability.UNKNOWN_ERROR;
        }
    }

    /**
     * Installs nothing: the runtime counts as installed only when the run says so.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return checkAvailability(activity) == Availability.SUPPORTED_INSTALLED
                ? InstallStatus.INSTALLED : InstallStatus.INSTALL_REQUESTED;
    }
}
