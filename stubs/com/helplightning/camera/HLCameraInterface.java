// Stands in for the camera-device library (com.helplightning.camera, a sibling library not in the checkout): a camera as its callback sees it.
package com.helplightning.camera;

public interface HLCameraInterface {
}
