package hl.zebracamera.hud;

import android.content.Intent;

import com.six15.hudservice.ByteFrame;
import com.six15.hudservice.IHudService;

/**
 * Events of the HUD service connection, the headset and its camera.
 */
public interface HudConnectionCallback {
    void onServiceConnectionChanged(boolean connected, IHudService service, Intent permissionIntent);

    void onConnected(boolean connected);

    void onJpeg(ByteFrame frame);
}
