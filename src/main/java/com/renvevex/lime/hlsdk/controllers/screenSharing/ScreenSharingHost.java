/*
 * Host callbacks to start or stop sharing and supply the hosting activity.
 */
package com.renvevex.lime.hlsdk.controllers.screenSharing;

import androidx.activity.ComponentActivity;

public interface ScreenSharingHost {
  void startSharing();
  void stopSharing();
  ComponentActivity getHostActivity();
}
