/*
 * Turns touch input into photo pan and zoom. Each event is first fed to a ScaleGestureDetector,
 * which multiplies pinch factors into pendingScale and records the pinch focus. On each move, the
 * average pointer position gives the pan delta. transform combines that delta and the pending
 * scale with the current photo matrix. The result is shown straight away through
 * HLGssVideoManager, and sent through the lock session with REPLACE when a session is given.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil;

/**
 * Pans with one finger and zooms with two on the shown photo. The photo transform works on the
 * view as the unit square with y up; the new transform is shown at once and, under a pan-zoom
 * lock, queued for the session.
 */
public class PanZoomController extends TouchHandler<PanZoomLockSession> {
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * The product of the pinch factors since the last applied move. It is reset to 1 whenever the
     * matrix is updated or the set of pointers changes.
     */
    private float pendingScale = 1f;
    private float focusX;
    private float focusY;

    public PanZoomController(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                pendingScale *= detector.getScaleFactor();
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }
        });
    }

    @Override
    public boolean handleTouch(MotionEvent event, Rect viewport, PanZoomLockSession lockSession, TouchGestureHandler.GestureMode gestureMode) {
        // The detector runs before the switch, so a move in the same event already sees this
        // event's scale and focus.
        scaleDetector.onTouchEvent(event);
        float x = focusOf(event, true);
        float y = focusOf(event, false);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger goes down or lifts, the baseline is reset to the new average.
                // Without this, the change in pointer count would show up as a jump in the pan.
                lastX = x;
                lastY = y;
                pendingScale = 1f;
                return true;
            case MotionEvent.ACTION_MOVE:
                float[] matrix = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();
                float[] next = transform(matrix, viewport, x - lastX, y - lastY, pendingScale, focusX, focusY);
                lastX = x;
                lastY = y;
                pendingScale = 1f;
                HLGssVideoManager.INSTANCE.setPhotoTransformationMatrix(next);
                // The pan and zoom are sent only when a lock session is given. Otherwise the
                // change stays on this device.
                if (lockSession != null) {
                    lockSession.applyCommand(
                            HLGssVideoManager.INSTANCE.getGssSessionState().buildUpdatePhotoTransformMatrixCommand(next),
                            TelestrationQueue.OperationType.REPLACE);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Shows the photo transform that a pan-zoom lock holds.
     */
    public void applyLock(LockSession lock) {
        if (lock instanceof PanZoomLockSession && ((PanZoomLockSession) lock).photoMatrix != null) {
            // The lock's matrix is cloned, so later changes to the shown matrix do not alter the
            // lock's array.
            HLGssVideoManager.INSTANCE.setPhotoTransformationMatrix(((PanZoomLockSession) lock).photoMatrix.clone());
        }
    }

    private static float focusOf(MotionEvent event, boolean horizontal) {
        // During ACTION_POINTER_UP the lifting pointer is still in the event. Skipping its index
        // makes the average match the pointers that remain.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sum += horizontal ? event.getX(i) : event.getY(i);
                count++;
            }
        }
        // Returns 0 when no pointers are left to average.
        return count == 0 ? 0 : sum / count;
    }

    /**
     * Moves the photo by the pixel delta and scales it about the focus point (pixels, y down);
     * the overall scale stays within TelestrationUtil's limits.
     */
    static float[] transform(float[] matrix, Rect viewport, float dx, float dy, float scale, float focusX, float focusY) {
        float width = viewport.width();
        float height = viewport.height();
        // Element 0 of the column-major matrix is taken as the current scale.
        float current = matrix[0];
        float target = Math.max(TelestrationUtil.MIN_SCALE_LIMIT, Math.min(TelestrationUtil.MAX_SCALE_LIMIT, current * scale));
        // The factor is the part of the requested scale that is left after clamping. For example,
        // with current 2, scale 1.5 and a target of 3 inside the limits, the factor is 1.5. If
        // current were 0, dividing by it would be undefined, so the factor stays 1.
        float factor = current == 0 ? 1f : target / current;
        float fx = focusX / width;
        // The focus is converted from pixels to unit coordinates with y flipped. For example,
        // (250, 125) in a 1000×500 view gives fx 0.25 and fy 0.75.
        float fy = 1f - focusY / height;

        float[] step = new float[16];
        Matrix.setIdentityM(step, 0);
        // Moving to the focus, scaling, then moving back keeps the focus point fixed. The pan
        // delta, with y negated for the y-up space, is added in the first translation.
        Matrix.translateM(step, 0, dx / width + fx, -dy / height + fy, 0f);
        Matrix.scaleM(step, 0, factor, factor, 1f);
        Matrix.translateM(step, 0, -fx, -fy, 0f);

        float[] result = new float[16];
        // The step is multiplied on the left, so it takes effect after the existing transform, in
        // view space.
        Matrix.multiplyMM(result, 0, step, 0, matrix, 0);
        return result;
    }
}
