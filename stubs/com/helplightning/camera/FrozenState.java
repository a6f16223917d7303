// Stands in for the camera-device library (com.helplightning.camera): the freeze state of a camera.
package com.helplightning.camera;

public enum FrozenState {
    NOT_FROZEN,
    FREEZING,
    FROZEN
}
