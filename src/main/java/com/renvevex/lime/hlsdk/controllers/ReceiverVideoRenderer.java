/*
 * Renders the receiver view by pulling frames from two BufferRings, decoding them to bitmaps and
 * composing one displayBitmap that the base class's loop hands to the ImageView. onStateChanged
 * picks the rings from BufferManager: always the local I420 ring, plus either the shared ARGB ring
 * in photo mode or the receiver's stream ring otherwise. Each renderFrame reads the overlay ring
 * into helpBitmap and the local ring into i420Bitmap. updateDisplayBitmap then either shows the
 * local frame alone or scales it to the overlay's size and multiplies the two with RenderScript.
 * Timestamps, bitmaps and RenderScript allocations persist between frames and are reused.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;

import timber.log.Timber;

public class ReceiverVideoRenderer extends BaseVideoRenderer2 {
    // Bitmap that contains the final output to be drawn
    public Bitmap displayBitmap;
    public Allocation argbAllocation;
    public Allocation i420Allocation;
    public Allocation outputAllocation;

    @Override
    public void onStateChanged(StateRenderData stateChangeEvent) {
        i420Ring = BufferManager.INSTANCE.getLocalI420Ring();
        if (stateChangeEvent.isPhotoMode()) {
            Timber.d("andrsdk-83 isPhotoMode true");
            photoMode = true;
            argbRing = BufferManager.INSTANCE.getArgbRing();
        } else {
            photoMode = false;
            // With no receiver this returns early. i420Ring has already been refreshed and
            // photoMode cleared, but argbRing keeps its previous value.
            if (stateChangeEvent.getReceiver() == null)
                return;
            argbRing = BufferManager.INSTANCE.getI420Ring(stateChangeEvent.getReceiver().getStreamId());
        }
    }

    public static Bitmap mirrorBitmap(Bitmap bitmap, boolean mirrorX, boolean mirrorY) {
        // Returns the same instance when no flip is needed, so callers cannot assume a new bitmap.
        if (!mirrorX && !mirrorY) return bitmap;

        Matrix matrix = new Matrix();
        // Scaling by -1 about the center keeps the flipped image in the same bounds; createBitmap
        // then applies the matrix with filtering.
        matrix.postScale(mirrorX ? -1 : 1, mirrorY ? -1 : 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Crop the overlay around its center to the aspect of the reference bitmap
     *  @param bitmap  The reference bitmap
     * @param overlay The overlay/target bitmap
     */
    public final Bitmap cropToAspect(Bitmap bitmap, Bitmap overlay) {
        // The aspect comes from the reference bitmap, and width is what the overlay's height needs
        // at that aspect. For example, a 480x640 reference (0.75) with a 640x480 overlay gives
        // width 360, so a 360x480 strip starting at x=140 is cut.
        float overlayAspect = ((float) bitmap.getWidth()) / bitmap.getHeight();
        int width = (int) (overlayAspect * overlay.getHeight());
        // Crops only when the offset is positive, meaning the overlay is wider than needed; an
        // equal or narrower overlay is returned unchanged.
        if (overlay.getWidth()/2 - width/2 > 0)
            return Bitmap.createBitmap(overlay, overlay.getWidth()/2 - width/2, 0, width, overlay.getHeight());
        else
            return overlay;
    }

    public final Bitmap blendBitmaps(RenderScript rs, Bitmap argbInput, Bitmap i420Input) {
        // Reuses the allocations only when both inputs keep their sizes. Any size change recreates
        // both allocations from the current bitmaps, which also loads their pixels.
        if (argbAllocation != null && i420Allocation != null &&
                cachedWidth == argbInput.getWidth() && cachedHeight == argbInput.getHeight() &&
                overlayWidth == i420Input.getWidth() && overlayHeight == i420Input.getHeight()) {
            argbAllocation.copyFrom(argbInput);
            i420Allocation.copyFrom(i420Input);
        } else {
            Timber.d("andrsdk-84 creating new allocations");
            cachedWidth = argbInput.getWidth();
            cachedHeight = argbInput.getHeight();

            overlayWidth = i420Input.getWidth();
            overlayHeight = i420Input.getHeight();

            argbAllocation = Allocation.createFromBitmap(rs, argbInput);
            i420Allocation = Allocation.createFromBitmap(rs, i420Input);
        }
        // The multiply blend writes into i420Allocation, the destination argument, so the result
        // is read back from it below.
        blendScript.forEachMultiply(argbAllocation, i420Allocation);

        // Output takes argbInput's size and config; updateDisplayBitmap scales the other input to
        // that size beforehand.
        Bitmap myBitmap = Bitmap.createBitmap(argbInput.getWidth(), argbInput.getHeight(), argbInput.getConfig());
        i420Allocation.copyTo(myBitmap);
        return myBitmap;
    }

    public void updateDisplayBitmap() {
        if(helpBitmap != null && i420Bitmap != null) {
            // Outside photo mode, if the receiver's camera is off, the overlay is skipped and the
            // local frame is shown as is.
            if (!photoMode && !HLGssVideoManager.INSTANCE.isParticipantCameraOn(HLGssVideoManager.INSTANCE.getReceiverId()))
                displayBitmap = i420Bitmap;
            else {
                // Portrait overlays (width less than height) first get the local frame cropped to
                // their aspect. The result is then scaled to the overlay's exact size so both
                // allocations match.
                Bitmap reshaped = Bitmap.createScaledBitmap((helpBitmap.getWidth() < helpBitmap.getHeight()) ? cropToAspect(helpBitmap, i420Bitmap) : i420Bitmap, helpBitmap.getWidth(), helpBitmap.getHeight(), true);
                Bitmap result = blendBitmaps(renderScript, helpBitmap, reshaped);
                displayBitmap = result;
            }
        } else {
            // Until both bitmaps exist, this shows the local frame, which may itself still be
            // null.
            displayBitmap = i420Bitmap;
        }
    }

    public ReceiverVideoRenderer(int viewId) {
        super(viewId);
    }

    @Override
    public void drawFrame() {
        // Posted from the render loop to the view's handler; shows whatever displayBitmap the last
        // renderFrame produced.
        imageView.setImageBitmap(displayBitmap);
    }

    @Override
    public void processArgbRing(BufferRing ring) {
        if (ring != null) {
            // Passes the timestamp of the last consumed buffer; a null handle leaves helpBitmap as
            // it was.
            BufferHandle handle = ring.getReadBuffer(argbTimestamp);
            if (handle != null) {
                switch (handle.getBuffer().getImageType()) {
                    case ARGB:
                        // ARGB buffers are not decoded; the overlay bitmap comes from the video
                        // manager instead.
                        helpBitmap = HLGssVideoManager.INSTANCE.getGiveHelpBitmap();
                        break;
                    case I420:
                        helpBitmap = decodeFrame(handle, helpBitmap);
                        StateRenderData renderData = HLGssVideoManager.INSTANCE.getStateRenderData();
                        StateRenderData.RenderParticipant receiver = renderData.getReceiver();
                        if (receiver != null)
                            helpBitmap = mirrorBitmap(helpBitmap, receiver.isMirrorY(), !receiver.isMirrorX());
                        break;
                    default:
                        break;
                }
                // The timestamp is saved and the handle released for every image type, including
                // types the switch skips.
                argbTimestamp = handle.getBuffer().getTimeStamp();
                handle.release();
            }
        }
    }

    @Override
    public void renderFrame() {
        // Order matters: the overlay, then the local frame, then a composition that reads both
        // bitmaps just updated.
        processArgbRing(argbRing);
        processI420Ring(i420Ring);
        updateDisplayBitmap();
    }

    @Override
    public void processI420Ring(BufferRing ring) {
        if (ring != null) {
            BufferHandle handle = ring.getReadBuffer(i420Timestamp);
            if (handle != null) {
                // Only I420 buffers are decoded, timestamped and released; for other types
                // i420Timestamp stays unchanged.
                if (handle.getBuffer().getImageType().equals(Buffer.ImageEnum.I420)) {
                    i420Bitmap = decodeFrame(handle, i420Bitmap);
                    i420Timestamp = handle.getBuffer().getTimeStamp();
                    handle.release();
                }
            }
        }
    }

}
