/*
 * Lists the photo locks with their names; fromLockName returns null rather than a default for an
 * unknown or null name, so "pan_zoom" gives PAN_ZOOM.
 */
package com.renvevex.libballyhooj.gss.models;

public enum PhotoLockType {
    PAN_ZOOM("pan_zoom"),
    TELESTRATION("telestration");

    private final String lockName;

    PhotoLockType(String lockName) {
        this.lockName = lockName;
    }

    public String getLockName() {
        return lockName;
    }

    public static PhotoLockType fromLockName(String lockName) {
        for (PhotoLockType type : values()) {
            if (type.lockName.equals(lockName)) {
                return type;
            }
        }
        return null;
    }
}
