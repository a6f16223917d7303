/*
 * Declares a two-call contract to hide and show a view on demand.
 */
package com.renvevex.lime.hlsdk.controllers.pip;

public interface PipController {
  void hide();
  void show();
}
