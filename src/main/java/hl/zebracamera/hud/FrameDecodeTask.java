/*
 * Decodes one JPEG frame into a Bitmap on the bitmap worker thread, then posts a FrameDisplayTask
 * to the main handler for delivery.
 */
package hl.zebracamera.hud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.six15.hudservice.ByteFrame;

public final class FrameDecodeTask
    implements Runnable
{
    public final HudEventHandler handler;
    public final ByteFrame frame;
    
    public FrameDecodeTask(HudEventHandler handler, ByteFrame frame)
    {
        this.handler = handler;
        this.frame = frame;
    }

    public final void run()
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        byte[] data = frame.jpgBuffer;
        // decodeByteArray yields null for undecodable bytes; FrameDisplayTask then skips delivery
        // but still stores null as the last bitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        handler.camera.mainHandler.post(new FrameDisplayTask(handler.camera, bitmap));
    }
}
