/*
 * Empty abstract base type; readers of listener fields cast it to ZebraCallback.
 */
package hl.zebracamera.hud;

public abstract class CameraListener {
}
