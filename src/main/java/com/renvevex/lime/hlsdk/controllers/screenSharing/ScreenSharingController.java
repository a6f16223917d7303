/*
 * Contract to request screen capture, stop sharing, consume the capture activity result and hold a
 * ScreenSharingHost that callers set and read.
 */
package com.renvevex.lime.hlsdk.controllers.screenSharing;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

public interface ScreenSharingController {
  void requestScreenCapture();
  void stopScreenSharing();
  void handleActivityResult(ActivityResult result);
  void setHost(ScreenSharingHost host);
  ScreenSharingHost getHost();
  Intent getIntent();
}
