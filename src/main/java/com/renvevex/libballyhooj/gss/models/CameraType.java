/*
 * Maps camera names to values; toString gives the name and fromString reverses it, returning
 * DEFAULT for an unmatched or null name, so "zebra" gives ZEBRA and "rear" gives DEFAULT.
 */
package com.renvevex.libballyhooj.gss.models;

public enum CameraType {
    BACK("back"),
    FRONT("front"),
    AR_CORE("ar_core"),
    ZEBRA("zebra"),
    DEFAULT("default");

    private final String cameraType;

    CameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    @Override
    public String toString() {
        return cameraType;
    }

    public static CameraType fromString(String value) {
        for (CameraType type : values()) {
            if (type.cameraType.equals(value)) {
                return type;
            }
        }
        return DEFAULT;
    }
}
