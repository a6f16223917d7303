/*
 * Moves HUD connection events onto a chosen thread. The object returned by getCallback posts each
 * of its three events, with its arguments, to a Handler on the constructor's looper, and the
 * subclass's matching abstract method then runs there. Events therefore reach the subclass in
 * posting order on that looper's thread, whatever thread raised them, and getCallback returns the
 * same object every time.
 */
package hl.zebracamera.hud;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.six15.hudservice.ByteFrame;
import com.six15.hudservice.IHudService;

/**
 * Hands out a HudConnectionCallback that delivers each event on the looper given here.
 */
public abstract class HudCallback {
    private final Handler handler;
    private final HudConnectionCallback callback = new HudConnectionCallback() {
        @Override
        public void onServiceConnectionChanged(boolean connected, IHudService service, Intent permissionIntent) {
            handler.post(() -> HudCallback.this.onServiceConnectionChanged(connected, service, permissionIntent));
        }

        @Override
        public void onConnected(boolean connected) {
            handler.post(() -> HudCallback.this.onConnected(connected));
        }

        @Override
        public void onJpeg(ByteFrame frame) {
            handler.post(() -> HudCallback.this.onJpeg(frame));
        }
    };

    public HudCallback(Looper looper) {
        this.handler = new Handler(looper);
    }

    public HudConnectionCallback getCallback() {
        return callback;
    }

    public abstract void onServiceConnectionChanged(boolean connected, IHudService service, Intent permissionIntent);

    public abstract void onConnected(boolean connected);

    public abstract void onJpeg(ByteFrame byteFrame);
}
