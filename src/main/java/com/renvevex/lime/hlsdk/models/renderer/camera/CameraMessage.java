/*
 * Kinds of camera control messages, one per listed operation.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

public enum CameraMessage {
    OPEN_CAMERA,
    RELEASE_CAMERA,
    FREEZE,
    START_PREVIEW,
    STOP_PREVIEW,
    RETRY_PREVIEW,
    TAKE_PICTURE
}
