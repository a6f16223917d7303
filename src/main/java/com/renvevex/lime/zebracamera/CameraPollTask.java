/*
 * Timer task that, on each tick, queues a frame sender onto the camera push thread's handler.
 */
package com.renvevex.lime.zebracamera;

import android.media.ImageReader;
import android.os.Handler;

import hl.zebracamera.hud.HudCameraStreamer;
import hl.zebracamera.hud.HudFrameSender;
import hl.zebracamera.hud.ImagePushThread;

import java.util.TimerTask;

public final class CameraPollTask extends TimerTask {
    public final HLZebraCamera camera;

    public CameraPollTask(HLZebraCamera camera) {
        super();
        this.camera = camera;
    }

    @Override
    public final void run() {
        // Fields are copied to locals once, so the checks and the post use the same objects even
        // if the camera replaces them while the timer thread runs.
        ImagePushThread cameraThread = this.camera.cameraThread;
        ImageReader imageReader = this.camera.imageReader;
        HudCameraStreamer zebraConnection = this.camera.zebraConnection;
        // Nothing is posted until the push thread is alive with a handler and the reader exists,
        // such as before the capture grant or after teardown.
        if (cameraThread != null && cameraThread.isAlive() && imageReader != null) {
            Handler handler = cameraThread.handler;
            if (handler != null) {
                handler.post(new HudFrameSender(cameraThread, imageReader, zebraConnection));
            }
        }
    }
}
