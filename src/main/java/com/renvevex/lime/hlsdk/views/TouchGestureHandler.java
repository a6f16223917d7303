/*
 * Routes touch events on the video view either to the telestration handler, which draws
 * annotations, or to the pan-zoom controller, which moves the image. For each gesture, handleTouch
 * picks a mode from the first touch, later moves and a second finger. It weighs screen-sharing
 * state, the local role and whether telestration input is enabled, and it takes a lock session
 * from the lock manager for shared changes. The mode, the lock, the pending-unlock flag and the
 * edge flag persist across the events of one gesture and are reset on ACTION_UP or ACTION_CANCEL.
 * Release methods can end a lock mid-gesture, after which the rest of that gesture is ignored.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.VelocityTracker;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;

import java.util.Objects;

import timber.log.Timber;

/**
 * Captures touch events for manipulation of the video, such as telestration
 * and pan and zoom.
 */
public class TouchGestureHandler {
    /**
     * Serves both as the velocity unit, so speeds are in pixels per second, and as the 1000 px/s
     * threshold that a quick early move must beat to start telestration.
     */
    public static final int VELOCITY_UNITS = 1000;
    /**
     * Window after ACTION_DOWN in which a move starts telestration only if it is fast enough;
     * later moves start it regardless of speed.
     */
    public static final int TAP_TIMEOUT_MS = 300;
    /**
     * Fraction of the viewport width and height treated as an edge band; a down inside the band
     * starts no gesture.
     */
    public static final double EDGE_MARGIN_RATIO = 0.05;

    public final GestureDetector gestureDetector;
    public final TelestrationTouchHandler touchState;

    public GestureMode gestureMode = GestureMode.OFF;
    /**
     * Set on each ACTION_DOWN and read by the later moves of the same gesture.
     */
    public boolean outsideBounds = false;
    /**
     * Lock held for the current gesture; it is null when nothing shared is being changed and
     * during local pan-zoom.
     */
    public LockSession activeLock;
    /**
     * While true, handleTouch ignores events until the gesture's ACTION_UP or ACTION_CANCEL.
     */
    public boolean pendingUnlock;

    public PanZoomController panZoomController;
    public VelocityTracker velocityTracker = null;

    /**
     * Class constructor for setting up the gesture handling.
     *
     * @param context Context for creating the gesture detector and pan-zoom controller.
     */
    public TouchGestureHandler(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        touchState = new TelestrationTouchHandler();
        panZoomController = new PanZoomController(context);
        // One tracker is reused for every gesture and is cleared only when a down may become
        // telestration.
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Disables any active gestures
     */
    public void clearTouchState() {
        // With telestration input disabled, a first touch may start shared pan-zoom instead of
        // telestration.
        touchState.disable();
    }

    /**
     * Calls applyLock on the panZoomController
     */
    public void applyLock() {
        panZoomController.applyLock(activeLock);
    }

    /**
     * Removes any active telestration elements
     */
    public void resetGesture() {
        touchState.clearCurrentDrawable();
    }

    /**
     * Applies the active lock on the panZoomController, then invalidates and finishes it.
     */
    public void applyAndFinish() {
        applyLock();
        // The lock stays set but invalidated, so handleTouch drops the rest of the gesture and
        // clears the lock on ACTION_UP or ACTION_CANCEL.
        if (activeLock != null) {
            activeLock.invalidate();
            touchState.finish(activeLock, true);
        }
    }

    /**
     * Sends a finish to the telestration and instructs the LockManager to release
     * the lock when it is a telestration lock
     */
    public void releaseTelestration() {
        if (activeLock != null) {
            touchState.finish(activeLock, true);
            // Only BaseLockSession locks are released to the lock manager and forgotten; any other
            // lock stays set after finishing.
            if (activeLock instanceof BaseLockSession) {
                HLGssVideoManager.INSTANCE.getLockManager().releaseLock(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), activeLock.getLockType());
                activeLock = null;
            }
        }
    }

    public void releaseLockForType(PhotoLockType lockType) {
        if (activeLock != null) {
            // TELESTRATION proceeds only when the active lock is a pan-zoom lock, and then shares
            // the PAN_ZOOM release path. PAN_ZOOM releases whatever lock is active, and any other
            // type does nothing.
            switch (lockType) {
                case TELESTRATION:
                    if(activeLock.getLockType() != PhotoLockType.PAN_ZOOM) {
                        return;
                    }
                    // falls through
                case PAN_ZOOM:
                    activeLock.invalidate();
                    HLGssVideoManager.INSTANCE.getLockManager().releaseLock(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), activeLock.getLockType());
                    // Makes handleTouch ignore the rest of the current gesture.
                    pendingUnlock = true;
                    touchState.finish(activeLock, true);
                    activeLock = null;
                    break;
            }
        }
    }

    /**
     * Initializes the panZoomController and clears the container of points.
     */
    public void setup(Context context) {
        // A new controller replaces the old one and drops any pan-zoom state it held.
        panZoomController = new PanZoomController(context);
        touchState.clearPoints();
    }

    /**
     * Enables input on the telestration handler
     *
     * @see TelestrationTouchHandler#isInputEnabled()
     */
    public void suspend() {
        // Enabling telestration input stops ACTION_DOWN from starting shared pan-zoom.
        touchState.enable();
    }

    public final void updateOutsideBounds(int x, int y, Rect viewport) {
        // For example, a 1000 x 2000 viewport at the origin gives edges (50, 100, 950, 1900), so a
        // down at x = 30 counts as outside.
        Rect edges = new Rect(viewport.left + (int) (EDGE_MARGIN_RATIO * viewport.width()),
                viewport.top + (int) (EDGE_MARGIN_RATIO * viewport.height()),
                viewport.right - (int) (EDGE_MARGIN_RATIO * viewport.width()),
                viewport.bottom - (int) (EDGE_MARGIN_RATIO * viewport.height()));

        outsideBounds = !edges.contains(x, y);
    }

    public boolean isTouchActive() {
        return touchState.isInputEnabled();
    }

    /**
     * handles the logic involved in deciding an action based on all of the various gathered
     * data.
     *
     * @param event    The captured touch event
     * @param viewport The rectangle defining the current view bounds
     * @return True to indicate the event has been handled here. False to pass the event down the chain to its children.
     */
    public boolean handleTouch(MotionEvent event, Rect viewport) {
        HLGssVideoManager gss = HLGssVideoManager.INSTANCE;

        // Once a lock was invalidated or released mid-gesture, every remaining event is passed on
        // unhandled, and the state is reset only at the gesture's end.
        if ((activeLock != null && activeLock.isInvalidated()) || pendingUnlock) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                activeLock = null;
                touchState.clearPoints();
                pendingUnlock = false;
                gestureMode = GestureMode.OFF;
            }
            return false;
        }

        // Snapshot used for dispatch below; the UP and CANCEL cases reset gestureMode but not this
        // copy, so the final event still reaches the handler of the mode that just ended.
        GestureMode currentState = gestureMode;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: // start of all gesture events
                updateOutsideBounds((int) event.getX(), (int) event.getY(), viewport);
                // Downs in the edge band, or with a face-to-face role, leave the mode unchanged.
                if (!outsideBounds) {
                    if (isNotFaceToFace()) {
                        ScreenSharing screenSharing = (ScreenSharing) gss.getScreenSharingState().getValue();
                        // While another participant presents, pan-zoom stays on this device and
                        // takes no lock.
                        if (screenSharing.isScreenSharing() &&
                                !Objects.equals(gss.getLocalParticipant().getParticipantId(),
                                        screenSharing.getPresenter())){
                            gestureMode = GestureMode.PANZOOM_LOCAL;
                            activeLock = null;
                        } else if (isPanZoomAllowed() && !touchState.isInputEnabled()) {
                            gestureMode = GestureMode.PANZOOM_GSS;
                            activeLock = gss.getLockManager().getPanZoomLockSession();
                        } else {
                            // Otherwise the down may become telestration: velocity tracking
                            // restarts and the point is recorded.
                            velocityTracker.clear();
                            velocityTracker.addMovement(event);
                            touchState.addTouchPoint(event, viewport);
                        }
                    }
                    currentState = gestureMode;
                }
                break;

            case MotionEvent.ACTION_MOVE: // while down
                switch (currentState) {
                    case OFF:
                        if (touchState.isInputEnabled()) {
                            touchState.addTouchPoint(event, viewport);
                            // a move within the tap timeout only starts telestration when it is fast enough
                            if (event.getEventTime() - event.getDownTime() < TAP_TIMEOUT_MS) {
                                // Edge downs are filtered only within the tap window; a later move
                                // starts telestration wherever the gesture began.
                                if (outsideBounds) {
                                    break;
                                }
                                velocityTracker.addMovement(event);
                                velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);

                                float xVelocity = velocityTracker.getXVelocity(event.getPointerId(event.getActionIndex()));
                                float yVelocity = velocityTracker.getYVelocity(event.getPointerId(event.getActionIndex()));

                                // For example, speeds of 600 and 900 px/s combine to about 1082
                                // px/s, above 1000, so the move starts telestration; a slower move
                                // stays OFF and waits.
                                if (!(Math.sqrt(Math.pow(xVelocity, 2) + Math.pow(yVelocity, 2)) > VELOCITY_UNITS)) {
                                    break;
                                }
                            }
                            // Because the mode switches here, this same move event is already
                            // dispatched as telestration.
                            currentState = GestureMode.TELESTRATE;
                            gestureMode = currentState;
                            activeLock = gss.getLockManager().getTelestrationLockSession();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN: // additional finger down
                // Reads gestureMode, not currentState, so a second finger matters only while no
                // gesture mode is set.
                switch (gestureMode) {
                    case OFF:
                        if(isPanZoomAllowed()) {
                            // An existing lock is kept; otherwise a pan-zoom lock is requested.
                            if (activeLock == null) {
                                activeLock = gss.getLockManager().getPanZoomLockSession();
                            }
                            if (activeLock != null) {
                                currentState = GestureMode.PANZOOM_GSS;
                                gestureMode = currentState;
                            } else {
                                ScreenSharing ss = (ScreenSharing) gss.getScreenSharingState().getValue();
                                if (ss.isScreenSharing() && gss.getLocalParticipant().getParticipantId() != ss.getPresenter()) {
                                    currentState = GestureMode.PANZOOM_LOCAL;
                                    gestureMode = currentState;
                                } else {
                                    // With no lock and no screen share from another participant,
                                    // the rest of the gesture is ignored.
                                    pendingUnlock = true;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_UP: // all fingers up
                // UP and CANCEL reset the same state, so the next ACTION_DOWN starts fresh.
                touchState.clearPoints();
                gestureMode = GestureMode.OFF;
                pendingUnlock = false;
                break;

            case MotionEvent.ACTION_CANCEL: // motion not delivered to view, any active states should be abandoned
                touchState.clearPoints();
                gestureMode = GestureMode.OFF;
                pendingUnlock = false;
                break;
        }

        // continue firing after gestureMode changes and while drawing telestration shapes
        gestureDetector.onTouchEvent(event);

        boolean result = false;
        // With a lock, the snapshot mode picks the handler, and the lock is dropped at the
        // gesture's end; OFF with a lock returns false. Without a lock, only local pan-zoom is
        // handled.
        if (activeLock != null) {
            switch (currentState) {
                case TELESTRATE:
                    result = touchState.handleTouch(event, viewport, (BaseLockSession) activeLock, currentState);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        activeLock = null;
                    }
                    break;

                case PANZOOM_GSS:
                    result = panZoomController.handleTouch(event, viewport, (PanZoomLockSession) activeLock, currentState);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        activeLock = null;
                    }
                    break;

                case PANZOOM_LOCAL: // non-presenters in screen sharing
                    result = panZoomController.handleTouch(event, viewport, null, currentState);
                    // Local pan-zoom never keeps a lock, so any lock found here is dropped after
                    // this event.
                    activeLock = null;
                    break;
            }
        } else if (currentState == GestureMode.PANZOOM_LOCAL) {
            result = panZoomController.handleTouch(event, viewport, null, currentState);
        }
        return result;
    }

    /**
     * Pan-zoom is allowed when it is enabled for photos and the video is in photo mode,
     * frozen or in markup mode.
     */
    public final boolean isPanZoomAllowed() {
        HLGssVideoManager gss = HLGssVideoManager.INSTANCE;
        return gss.isPanZoomOnPhotoEnabled() &&
                (gss.isPhotoMode() || gss.isFrozen() || gss.inMarkupMode());
    }

    public final boolean isNotFaceToFace() {
        // A null role value also counts as not face to face.
        return RoleType.FACE_TO_FACE != HLGssVideoManager.INSTANCE.getLocalRoleType().getValue();
    }

    /**
     * Methods for setting {@link TelestrationTool} and {@link ColorOption} objects
     */
    public void setGestureListeners(ColorOption transformCallback, TelestrationTool gestureCallback) {
        // The color comes first in the arguments but second in the call to touchState.
        touchState.setToolAndColor(gestureCallback, transformCallback);
    }

    public void setGestureListener(TelestrationTool gestureCallback) {
        touchState.setTool(gestureCallback);
    }

    public void setTransformListener(ColorOption colorCallback) {
        touchState.setColor(colorCallback);
    }

    public TelestrationTool getGestureCallback() {
        return touchState.getTool();
    }

    /**
     * Returns the telestration color, not a lock.
     */
    public ColorOption getPrimaryTransformLock() {
        return touchState.getColor();
    }

    public void setToolAndColor(TelestrationTool tool, ColorOption color) {
        touchState.setToolAndColor(tool, color);
    }

    public TelestrationTool getTool() {
        return touchState.getTool();
    }

    public TelestrationTool tool() {
        return touchState.getTool();
    }

    public ColorOption colorOption() {
        return touchState.getColor();
    }

    /**
     * Touches draw annotations again instead of panning and zooming.
     */
    public void enableMarkup() {
        touchState.enable();
    }

    /**
     * Annotation gestures are on for every role but face to face.
     */
    public boolean isTransformationEnabled() {
        return isNotFaceToFace();
    }

    /**
     * Removes every annotation and forgets the undo history.
     */
    public void clearAll() {
        touchState.reset();
    }

    public boolean onRendererTouch(View view, MotionEvent event) {
        // The viewport is the whole view, with its origin at 0, 0.
        return handleTouch(event, new Rect(0, 0, view.getWidth(), view.getHeight()));
    }

    public void onStart() {
        touchState.releaseResources();
    }

    public void onStop() {
        touchState.markReset();
    }

    public void onResume() {
        touchState.resume();
    }

    /**
     * Listener for the double tap and single tap events of the gesture detector.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // On the release of the second tap, the photo transform resets only when no
                // gesture mode or lock is active.
                if (gestureMode == GestureMode.OFF && activeLock == null) {
                    HLGssVideoManager.INSTANCE.resetPhotoTransformMatrix(true);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Timber.d("andrsdk-251 single tap");
            return super.onSingleTapConfirmed(e);
        }
    }

    public enum GestureMode {
        OFF, TELESTRATE, PANZOOM_GSS, PANZOOM_LOCAL;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static GestureMode[] all() {
            return new GestureMode[]{OFF, TELESTRATE, PANZOOM_GSS, PANZOOM_LOCAL};
        }
    }
}
