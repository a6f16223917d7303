/*
 * Turns touch gestures on an image view into telestration drawables (curves, arrows and push pins)
 * and publishes them, either as plain drawables in annotation space or as AR drawables when the
 * video manager has AR telestration enabled. Points are first buffered by addTouchPoint. The first
 * ACTION_MOVE with no current drawable calls startTool, which picks a start method from the tool,
 * the AR flag and the local role, consumes the buffered points and then clears them. Later moves
 * are throttled by time and then update the drawable and enqueue commands on the lock session, add
 * raw screen points to an AR drawable, or send normalized image points through the telestration
 * communicator, depending on the role and frozen state. ACTION_UP applies the last point and
 * finishes the drawable, and finish completes the session and drops the gesture state
 * (currentDrawable, its uid and both point buffers) shared by all these methods.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelAR;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

/**
 * Bound to BaseLockSession, so every command built for a gesture is enqueued on the lock session
 * passed into handleTouch or the start methods.
 */
public class TelestrationTouchHandler extends TouchHandler<BaseLockSession> {
    public static final int MAX_TOUCH_INTERVAL = 300;

    public boolean isTouchActive = false;
    public boolean inputEnabled = true;

    /**
     * The uid of currentDrawable, kept alongside it; this is the value pushed onto undoStack when
     * a non-AR drawable finishes.
     */
    public String currentDrawableUid = null;
    /**
     * The drawable of the gesture in progress; null between gestures. It is set by the start
     * methods and set back to null by finish, reset, markReset and clearCurrentDrawable.
     */
    public TelestrationDrawable currentDrawable = null;
    /**
     * Time in elapsedRealtime milliseconds of the last accepted move sample. Start methods set it
     * to now for the non-AR tools and AR curves, and to -1 for AR arrows and pins, so that the
     * first move after an AR arrow or pin starts clears the 100 ms throttle.
     */
    public long lastUpdateTime = SystemClock.elapsedRealtime();
    public long lastResetTime = SystemClock.elapsedRealtime();
    /**
     * Minimum gap in milliseconds between accepted curve samples. It restarts at 10 with each new
     * curve and grows by 10 per accepted sample until it reaches 100, so the gaps run 10, 20, ...
     * 90, 100 and then stay at 100.
     */
    public int curveSampleInterval = 10;

    public TelestrationTouchHandler() {
        super();
        // undoStack is declared with a null initializer, so the constructor is where it becomes
        // usable; reset and the ACTION_UP branches depend on it being non-null.
        undoStack = new Stack<>();
    }


    /**
     * Returns whether the event was consumed. MOVE starts or extends the drawable, UP applies the
     * final point and ends the gesture, and CANCEL ends it without a final point. Any other action
     * code reaching this switch is not consumed.
     */
    @Override
    public boolean handleTouch(MotionEvent motionEvent, Rect imageViewBounds, BaseLockSession gss, TouchGestureHandler.GestureMode gestureMode) {
        // The Rect is converted to a RectF once, because both the annotation conversion and the AR
        // point methods take float bounds.
        RectF imageViewBoxBounds = new RectF(imageViewBounds.left, imageViewBounds.top, imageViewBounds.right, imageViewBounds.bottom);

        // Annotation-space point used by the non-AR branches; the AR branches instead pass the raw
        // getX/getY screen point together with the bounds.
        PointF annotationPoint = toAnnotationPoint(motionEvent, imageViewBoxBounds);
        motionEvent.getPointerId(motionEvent.getActionIndex());
        boolean consumeEvent = true;
        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:

                // Moves are handled only when no drawable exists yet, the drawable reports it is
                // initialized, or a locally built AR drawable is pending. Otherwise the move falls
                // through to the break and is still reported as consumed.
                if (currentDrawable == null || currentDrawable.isInitialized() || localDrawablePending) {
                    // Captured before startTool runs, so any start method that stamps
                    // lastUpdateTime with now makes time - lastUpdateTime at most 0.
                    long time = SystemClock.elapsedRealtime();
                    if (currentDrawable == null) {
                        // After starting, the same event continues into the type checks below. If
                        // the tool matches none of PEN, ARROW or PIN, currentDrawable stays null
                        // and the final else returns false.
                        startTool(toolType, imageViewBoxBounds, gss);
                    }

                    if (currentDrawable instanceof TelestrationDrawableCurve) {
                        // Because startCurveDrawable and the AR curve start methods set
                        // lastUpdateTime to now, the move that creates a curve always returns here
                        // without adding its own point. Example: time = 5000 and lastUpdateTime =
                        // 5000 gives 0 <= 10.
                        if (time - lastUpdateTime <= curveSampleInterval) {
                            return false;
                        }

                        // A single-point list is added to the local curve and also enqueued as an
                        // append command, so the local drawing and the lock session receive the
                        // same point.
                        ArrayList<PointF> pointList = new ArrayList<>();
                        pointList.add(annotationPoint);

                        TelestrationDrawableCurve curveDrawable = (TelestrationDrawableCurve) currentDrawable;
                        curveDrawable.addPoints(pointList);
                        appendPoints(pointList, gss);

                        lastUpdateTime = time;
                        // Widening the interval thins later samples of a long stroke. For example,
                        // after three accepted samples the next one needs more than 40 ms.
                        if (curveSampleInterval < 100) {
                            curveSampleInterval = curveSampleInterval + 10;
                        }
                    } else if (currentDrawable instanceof TelestrationDrawableArrow) {
                        // Arrows use a fixed 100 ms throttle instead of the growing curve
                        // interval.
                        if (time - lastUpdateTime <= 100) {
                            return false;
                        }
                        TelestrationDrawableArrow arrowDrawable = (TelestrationDrawableArrow) currentDrawable;
                        // Only the end moves; the start point was fixed when the arrow was
                        // created. The update is enqueued as REPLACE rather than ADD.
                        arrowDrawable.setEndPosition(annotationPoint);
                        updateEndPoint(annotationPoint, gss);

                        lastUpdateTime = time;
                    } else if (currentDrawable instanceof TelestrationDrawablePushPin) {
                        if (time - lastUpdateTime <= 100) {
                            return false;
                        }
                        TelestrationDrawablePushPin arrowDrawable = (TelestrationDrawablePushPin) currentDrawable;
                        // The pin is moved to the touch point, and its new position is enqueued as
                        // a REPLACE command.
                        arrowDrawable.setPoint(annotationPoint);

                        updateDrawablePosition(annotationPoint, gss);

                        lastUpdateTime = time;
                    } else if (currentDrawable instanceof ARTelestrationDrawableCurve) {
                        // Same throttle as the non-AR curve, shared through curveSampleInterval.
                        if (time - lastUpdateTime <= curveSampleInterval) {
                            return false;
                        }

                        ARTelestrationDrawableCurve arCurveDrawable = (ARTelestrationDrawableCurve) currentDrawable;

                        // A RECEIVER adds raw screen points to its local AR curve; other roles go
                        // through the frozen check below.
                        if (videoManager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            ArrayList<PointF> receiverScreenPoints = new ArrayList<>();
                            PointF assistanceScreenPoints = new PointF(motionEvent.getX(), motionEvent.getY());
                            receiverScreenPoints.add(assistanceScreenPoints);
                            arCurveDrawable.addPoints(receiverScreenPoints);
                        } else {
                            // While the video is not frozen, a non-receiver does not draw the
                            // point locally. The point is normalized against the receiver video
                            // size and sent through the communicator instead.
                            if (!videoManager.isFrozen()) {
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                sendNormalizedPoint(point, imageViewBoxBounds, videoManager, arCurveDrawable);
                            } else {
                                ArrayList<PointF> receiverScreenPoints = new ArrayList<>();
                                PointF assistanceScreenPoints = new PointF(motionEvent.getX(), motionEvent.getY());
                                receiverScreenPoints.add(assistanceScreenPoints);
                                arCurveDrawable.addPoints(receiverScreenPoints);
                            }
                        }

                        lastUpdateTime = time;
                        if (curveSampleInterval < 100) {
                            curveSampleInterval = curveSampleInterval + 10;
                        }

                    } else if (currentDrawable instanceof ARTelestrationDrawableArrow) {
                        if (time - lastUpdateTime <= 100) {
                            return false;
                        }

                        // The receiver hands the screen point and the view bounds to the AR arrow,
                        // which does its own placement.
                        if (videoManager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            ARTelestrationDrawableArrow arArrowDrawable = (ARTelestrationDrawableArrow) currentDrawable;
                            PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                            arArrowDrawable.addPoint(point, imageViewBoxBounds);
                        } else {
                            if (!videoManager.isFrozen()) {
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                sendNormalizedPoint(point, imageViewBoxBounds, videoManager, currentDrawable);
                            } else {
                                ARTelestrationDrawableArrow arArrowDrawable = (ARTelestrationDrawableArrow) currentDrawable;
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                arArrowDrawable.addPoint(point, imageViewBoxBounds);
                            }
                        }

                        lastUpdateTime = time;

                    } else if (currentDrawable instanceof ARTelestrationDrawablePushPin) {
                        if (time - lastUpdateTime <= 100) {
                            return false;
                        }

                        // Pins take a position update rather than an added point, so each accepted
                        // move replaces where the pin sits.
                        if (videoManager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            ARTelestrationDrawablePushPin arPushPinDrawable = (ARTelestrationDrawablePushPin) currentDrawable;
                            PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                            arPushPinDrawable.updatePosition(point, imageViewBoxBounds);
                        } else {
                            if (!videoManager.isFrozen()) {
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                sendNormalizedPoint(point, imageViewBoxBounds, videoManager, currentDrawable);
                            } else {
                                ARTelestrationDrawablePushPin arPushPinDrawable = (ARTelestrationDrawablePushPin) currentDrawable;
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                arPushPinDrawable.updatePosition(point, imageViewBoxBounds);
                            }
                        }
                        lastUpdateTime = time;
                    } else {
                        // A drawable of any other type is left untouched and the event is not
                        // consumed.
                        return false;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Cleared first so the next gesture starts without the pending state, whatever
                // happens below.
                localDrawablePending = false;
                // a frozen AR telestration drawn by a non-receiver leaves the lock session open
                boolean completeSession = true;

                // Each branch applies the lifted finger's point once more, so the final position
                // is recorded even when the last move was throttled.
                if (currentDrawable != null) {
                    if (currentDrawable instanceof TelestrationDrawableCurve) {
                        ArrayList<PointF> pointList = new ArrayList<>();
                        pointList.add(annotationPoint);
                        TelestrationDrawableCurve curveDrawable = (TelestrationDrawableCurve) currentDrawable;
                        curveDrawable.addPoints(pointList);
                        appendPoints(pointList, gss);

                        // Only the non-AR curve, arrow and pin push their uid here; AR drawables
                        // are finished through the AR model or the communicator and never reach
                        // undoStack.
                        undoStack.push(currentDrawableUid);

                    } else if (currentDrawable instanceof TelestrationDrawableArrow) {
                        TelestrationDrawableArrow arrowDrawable = (TelestrationDrawableArrow) currentDrawable;
                        arrowDrawable.setEndPosition(annotationPoint);
                        updateEndPoint(annotationPoint, gss);
                        undoStack.push(currentDrawableUid);
                    } else if (currentDrawable instanceof TelestrationDrawablePushPin) {
                        TelestrationDrawablePushPin pushPinDrawable = (TelestrationDrawablePushPin) currentDrawable;
                        pushPinDrawable.setPoint(annotationPoint);
                        updateDrawablePosition(annotationPoint, gss);
                        undoStack.push(currentDrawableUid);
                    } else if (currentDrawable instanceof ARTelestrationDrawableCurve) {
                        ARTelestrationDrawableCurve curveDrawable = (ARTelestrationDrawableCurve) currentDrawable;

                        // The receiver adds the final screen point, then lets the AR model finish
                        // drawing the curve.
                        if (videoManager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            ArrayList<PointF> receiverScreenPoints = new ArrayList<>();
                            PointF assistanceScreenPoints = new PointF(motionEvent.getX(), motionEvent.getY());
                            receiverScreenPoints.add(assistanceScreenPoints);
                            curveDrawable.addPoints(receiverScreenPoints);
                            getModelAR().finishDrawingARTelestration(curveDrawable);
                        } else {
                            // When frozen, the final point is added locally and the curve is
                            // flagged as finished receiving touch points.
                            if (videoManager.isFrozen()) {
                                ArrayList<PointF> receiverScreenPoints = new ArrayList<>();
                                PointF assistanceScreenPoints = new PointF(motionEvent.getX(), motionEvent.getY());
                                receiverScreenPoints.add(assistanceScreenPoints);
                                curveDrawable.addPoints(receiverScreenPoints);
                                curveDrawable.setFinishedReceivingNewTouchPoints(true);
                                completeSession = false;
                            } else {
                                // When not frozen, the final point is sent, and then the relaying
                                // stream for this uid is closed; sending after the close would
                                // target a stream that has already ended.
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                sendNormalizedPoint(point, imageViewBoxBounds, videoManager, curveDrawable);
                                videoManager.getTelestrationCommunicator().closeRelayingStream(curveDrawable.getUid());
                            }
                        }
                    } else if (currentDrawable instanceof ARTelestrationDrawableArrow) {
                        ARTelestrationDrawableArrow arrowDrawable = (ARTelestrationDrawableArrow) currentDrawable;
                        if (videoManager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            arrowDrawable.addPoint(new PointF(motionEvent.getX(), motionEvent.getY()), imageViewBoxBounds);
                            getModelAR().finishDrawingARTelestration(arrowDrawable);
                        } else {
                            if (videoManager.isFrozen()) {
                                arrowDrawable.addPoint(new PointF(motionEvent.getX(), motionEvent.getY()), imageViewBoxBounds);
                                arrowDrawable.setFinishedReceivingNewTouchPoints(true);
                                completeSession = false;
                            } else {
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                sendNormalizedPoint(point, imageViewBoxBounds, videoManager, arrowDrawable);
                                videoManager.getTelestrationCommunicator().closeRelayingStream(arrowDrawable.getUid());
                            }
                        }
                    } else if (currentDrawable instanceof ARTelestrationDrawablePushPin) {
                        ARTelestrationDrawablePushPin pushPinDrawable = (ARTelestrationDrawablePushPin) currentDrawable;
                        if (videoManager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            pushPinDrawable.updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()), imageViewBoxBounds);
                            getModelAR().finishDrawingARTelestration(pushPinDrawable);
                        } else {
                            if (videoManager.isFrozen()) {
                                pushPinDrawable.updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()), imageViewBoxBounds);
                                pushPinDrawable.setFinishedReceivingNewTouchPoints(true);
                                completeSession = false;
                            } else {
                                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                                sendNormalizedPoint(point, imageViewBoxBounds, videoManager, pushPinDrawable);
                                videoManager.getTelestrationCommunicator().closeRelayingStream(pushPinDrawable.getUid());
                            }
                        }
                    }
                } else {
                    // With no drawable the event is not consumed, but finish below still runs and
                    // completes the session.
                    consumeEvent = false;
                }

                // finish always clears the point buffers and the current drawable; the session is
                // completed unless a frozen AR branch set completeSession to false.
                finish(gss, completeSession);
                break;

            // Cancel clears the pending flag and finishes the gesture, completing the session and
            // dropping the current drawable and buffered points.
            case MotionEvent.ACTION_CANCEL:
                localDrawablePending = false;
                finish(gss, true);
                consumeEvent = false;
                break;

            // Other action codes, such as ACTION_DOWN, leave all state untouched and are reported
            // as not consumed.
            default:
                consumeEvent = false;
                break;
        }
        return consumeEvent;
    }

    /**
     * Maps the event's screen position into annotation space using the view bounds; this is the
     * coordinate space of every non-AR command.
     */
    public final PointF toAnnotationPoint(MotionEvent touchEvent, RectF imageViewBoxBounds) {
        return TelestrationUtil.convertScreenCoordinatesToAnnotationSpaceCoordinate(
                new PointF(touchEvent.getX(), touchEvent.getY()),
                imageViewBoxBounds
        );
    }

    /**
     * Annotation-space points buffered before a drawable exists; the non-AR start methods read
     * from this list.
     */
    public ArrayList<PointF> touchPoints = new ArrayList<>();
    /**
     * Raw screen points buffered in step with touchPoints; the AR start methods read from this
     * list.
     */
    public ArrayList<PointF> screenPoints = new ArrayList<>();

    /**
     * Appends one point to each buffer, so both lists always have the same length until
     * clearPoints empties them.
     */
    public void addTouchPoint(MotionEvent touchEvent, Rect imageViewBounds) {
        RectF imageViewBoxBounds = new RectF(imageViewBounds.left, imageViewBounds.top, imageViewBounds.right, imageViewBounds.bottom);
        PointF annotationPoint = toAnnotationPoint(touchEvent, imageViewBoxBounds);

        touchPoints.add(annotationPoint);
        Timber.d(">>>>andrsdk-342 add point 1");
        // screen coordinates are kept as well for the AR telestrations

        screenPoints.add(new PointF(touchEvent.getX(), touchEvent.getY()));
    }

    /**
     * Set by the non-receiver AR start methods when the video is not frozen, because the drawable
     * is then built directly rather than through the AR model. It lets later moves through the
     * check in handleTouch, and it is cleared on UP and CANCEL.
     */
    public boolean localDrawablePending = false;

    /**
     * Called by startTool after a drawable has been created and by finish, so buffered points feed
     * only one drawable.
     */
    public void clearPoints() {
        touchPoints.clear();
        screenPoints.clear();
    }

    /**
     * Looked up from the manager singleton on every call rather than cached, so it follows
     * whatever model the manager currently holds.
     */
    public TelestrationModel getModel() {
        TelestrationManager telestrationManager = TelestrationManager.getInstance();
        return telestrationManager.getTelestrationModel();
    }

    /**
     * The AR counterpart of getModel, looked up from the same singleton in the same way.
     */
    public TelestrationModelAR getModelAR() {
        TelestrationManager telestrationManager = TelestrationManager.getInstance();
        return telestrationManager.getTelestrationModelAR();
    }


    public enum TouchPhase {
        START, CONTINUE, END, UNKNOWN;
    }

    /**
     * Holds uids of finished non-AR drawables, most recent on top; reset clears it.
     */
    public Stack<String> undoStack = null;

    /**
     * Defaults for a new handler: pen tool, red color and UNKNOWN phase.
     */
    public TelestrationTool toolType = TelestrationTool.PEN;
    public ColorOption penColor = ColorOption.RED;
    public TouchPhase touchPhase = TouchPhase.UNKNOWN;

    public ColorOption getColor() {
        return penColor;
    }

    public void setColor(ColorOption colorOption) {
        this.penColor = colorOption;
    }

    public void setTool(TelestrationTool toolOption) {
        this.toolType = toolOption;
    }

    public void setToolAndColor(TelestrationTool toolOption, ColorOption colorOption) {
        this.toolType = toolOption;
        this.penColor = colorOption;
    }

    public TelestrationTool getTool() {
        return toolType;
    }

    /**
     * Chooses one of nine start methods. Example: ARROW with AR enabled and the local role
     * RECEIVER calls startLocalArArrow, while ARROW without AR calls startArrowTelestration. An
     * unknown tool creates nothing but still clears the buffers.
     */
    public final void startTool(TelestrationTool toolType, RectF imageViewBoxBounds, BaseLockSession lockSession) {
        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;
        boolean arTelestrationActive = videoManager.isArTelestrationEnabled();
        RoleType localRoleType = videoManager.getLocalRoleType().getValue();

        switch (toolType) {
            case PEN:
                if (arTelestrationActive) {
                    if (localRoleType == RoleType.RECEIVER) {
                        startCurveTelestration(lockSession);
                    } else {
                        startArCurve(imageViewBoxBounds, lockSession);
                    }
                } else {
                    startCurveDrawable(lockSession);
                }
                break;

            case ARROW:
                if (arTelestrationActive) {
                    if (localRoleType == RoleType.RECEIVER) {
                        startLocalArArrow(imageViewBoxBounds, lockSession);
                    } else {
                        startArArrow(imageViewBoxBounds, lockSession);
                    }
                } else {
                    startArrowTelestration(lockSession);
                }
                break;

            case PIN:
                if (arTelestrationActive) {
                    if (localRoleType == RoleType.RECEIVER) {
                        startLocalArPushPin(imageViewBoxBounds, lockSession);
                    } else {
                        startArPushPin(imageViewBoxBounds, lockSession);
                    }
                } else {
                    startPushPinTelestration(lockSession);
                }
                break;

            default:
                break;
        }

        // The buffers are emptied after the chosen start method has read them, so the next gesture
        // starts from an empty buffer.
        clearPoints();
    }

    /**
     * Builds a non-AR curve from the buffered annotation points and enqueues an ADD that carries
     * those points and the drawable's hex color.
     */
    public final void startCurveDrawable(BaseLockSession lockSession) {
        // A separate list is copied because startTool clears touchPoints right after this returns,
        // and the copy keeps the points given to the model and the command.
        ArrayList<PointF> localCopy = new ArrayList<>(touchPoints);
        TelestrationDrawable drawable = getModel().newCurve(localCopy, penColor.colorValue);
        currentDrawable = drawable;
        lockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.createTelestration(
                        drawable.getDrawableType(), currentDrawable.getUid(), toDoubleLists(localCopy), currentDrawable.getHexColor()),
                TelestrationQueue.OperationType.ADD
        );

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = SystemClock.elapsedRealtime();
        // Each new curve restarts the sampling gap at 10 ms.
        curveSampleInterval = 10;
    }

    public final void startCurveTelestration(BaseLockSession lockSession) {
        ArrayList<PointF> localCopy = new ArrayList<>(screenPoints);

        // Receiver path: the curve comes from the AR model's local factory, which also receives
        // the lock session.
        TelestrationDrawable arDrawable = getModelAR().newLocalARCurve(penColor.colorValue, lockSession);
        currentDrawable = arDrawable;
        // The ADD command carries only type, uid and color; the buffered screen points are added
        // to the drawable itself after enqueuing.
        lockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.createTelestration(
                        arDrawable.getDrawableType(), currentDrawable.getUid(), currentDrawable.getHexColor()),
                TelestrationQueue.OperationType.ADD
        );
        ((ARTelestrationDrawableCurve) currentDrawable).addPoints(localCopy);

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = SystemClock.elapsedRealtime();
        curveSampleInterval = 10;
    }

    // used when the local role is not the receiver
    public final void startArCurve(RectF imageViewBoxBounds, BaseLockSession lockSession) {
        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;

        // When frozen, the curve comes from the AR model and is enqueued on the lock session.
        // Otherwise it is constructed directly from the local participant id, is not enqueued, and
        // is marked pending.
        if (videoManager.isFrozen()) {
            Timber.d(">>>>andrsdk-342 add point2");
            TelestrationDrawable arDrawable = getModelAR().newRemoteARCurve(penColor.colorValue, lockSession);
            currentDrawable = arDrawable;
            lockSession.enqueue(
                    TelestrationCommandGenerator.INSTANCE.createTelestration(
                            arDrawable.getDrawableType(), currentDrawable.getUid(), currentDrawable.getHexColor()),
                    TelestrationQueue.OperationType.ADD
            );
        } else {
            currentDrawable = new ARTelestrationDrawableCurve(
                    videoManager.getLocalParticipant().getParticipantId(),
                    null,
                    1,
                    penColor.colorValue);
            localDrawablePending = true;
        }

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = SystemClock.elapsedRealtime();
        curveSampleInterval = 10;

        // The communicator is told about the new curve's uid and color in both cases, before any
        // points are sent.
        videoManager.getTelestrationCommunicator().sendCurveImagePoint(currentDrawable.getUid(), penColor.colorValue);

        // Buffered points go into the drawable as screen points when frozen; otherwise each one is
        // normalized and sent in order.
        if (videoManager.isFrozen()) {
            ArrayList<PointF> localCopy = new ArrayList<>(screenPoints);
            ARTelestrationDrawableCurve curveDrawable = (ARTelestrationDrawableCurve) currentDrawable;
            curveDrawable.addPoints(localCopy);
        } else {
            for (PointF screenPoint : screenPoints) {
                sendNormalizedPoint(screenPoint, imageViewBoxBounds, HLGssVideoManager.INSTANCE, currentDrawable);
            }
        }

    }

    /**
     * Non-receiver AR arrow. It follows the same frozen/not-frozen split as startArCurve, but only
     * the first and last buffered points are used.
     */
    public final void startArArrow(RectF imageViewBoxBounds, BaseLockSession lockSession) {
        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;

        if (videoManager.isFrozen()) {
            TelestrationDrawable arDrawable = getModelAR().newRemoteARArrow(penColor.colorValue, lockSession);
            currentDrawable = arDrawable;

            lockSession.enqueue(
                    TelestrationCommandGenerator.INSTANCE.createTelestration(
                            arDrawable.getDrawableType(), currentDrawable.getUid(), currentDrawable.getHexColor()),
                    TelestrationQueue.OperationType.ADD
            );
        } else {
            currentDrawable = new ARTelestrationDrawableArrow(
                    videoManager.getLocalParticipant().getParticipantId(),
                    null,
                    1,
                    penColor.colorValue,
                    null);

            localDrawablePending = true;
        }

        currentDrawableUid = currentDrawable.getUid();
        // -1 lets the first move after this start pass the 100 ms throttle, unlike the curve and
        // non-AR tools.
        lastUpdateTime = -1;

        videoManager.getTelestrationCommunicator().sendArrowImagePoint(currentDrawable.getUid(), penColor.colorValue);
        if (videoManager.isFrozen()) {
            // Example: five buffered points use index 0 and then index 4; a single point is used
            // once, and an empty buffer adds nothing.
            if (screenPoints.size() > 0) {
                ARTelestrationDrawableArrow arrowDrawable = (ARTelestrationDrawableArrow) currentDrawable;
                PointF point1 = screenPoints.get(0);
                arrowDrawable.addPoint(point1, imageViewBoxBounds);
            }
            if (screenPoints.size() > 1) {
                ARTelestrationDrawableArrow arrowDrawable = (ARTelestrationDrawableArrow) currentDrawable;
                PointF point2 = screenPoints.get(screenPoints.size() - 1);
                arrowDrawable.addPoint(point2, imageViewBoxBounds);
            }
        } else {
            if (screenPoints.size() > 0) {
                PointF point1 = screenPoints.get(0);
                sendNormalizedPoint(point1, imageViewBoxBounds, videoManager, currentDrawable);
            }
            if (screenPoints.size() > 1) {
                PointF point2 = screenPoints.get(screenPoints.size() - 1);
                sendNormalizedPoint(point2, imageViewBoxBounds, videoManager, currentDrawable);
            }
        }
    }

    /**
     * Receiver AR arrow from the AR model's local factory; the lock session gets an ADD without
     * points, then the first and last buffered screen points are added to the arrow.
     */
    public final void startLocalArArrow(RectF imageViewBoxBounds, BaseLockSession lockSession) {

        TelestrationDrawable arDrawable = getModelAR().newLocalARArrow(penColor.colorValue, lockSession);
        currentDrawable = arDrawable;

        lockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.createTelestration(
                        arDrawable.getDrawableType(), currentDrawable.getUid(), currentDrawable.getHexColor()),
                TelestrationQueue.OperationType.ADD
        );

        if (screenPoints.size() > 0) {
            ARTelestrationDrawableArrow arrowDrawable = (ARTelestrationDrawableArrow) currentDrawable;
            PointF point2 = screenPoints.get(0);
            arrowDrawable.addPoint(point2, imageViewBoxBounds);
        }
        if (screenPoints.size() > 1) {
            ARTelestrationDrawableArrow arrowDrawable = (ARTelestrationDrawableArrow) currentDrawable;
            PointF point2 = screenPoints.get(screenPoints.size() - 1);
            arrowDrawable.addPoint(point2, imageViewBoxBounds);
        }

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = -1;

    }

    /**
     * Needs at least one buffered annotation point, since get(0) throws on an empty list. With one
     * point, the start and end coincide.
     */
    public final void startArrowTelestration(BaseLockSession lockSession) {

        PointF point1 = touchPoints.get(0);
        PointF point2 = touchPoints.get(touchPoints.size() - 1);

        currentDrawable = getModel().newArrow(point1, point2, penColor.colorValue);
        // Float coordinates are widened to Double arrays for the command generator.
        Double[] startCoordinates = {(double) point1.x, (double) point1.y};
        Double[] endCoordinates = {(double) point2.x, (double) point2.y};
        lockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.createTelestration(
                        currentDrawable.getDrawableType(), currentDrawable.getUid(), startCoordinates, endCoordinates, currentDrawable.getHexColor()),
                TelestrationQueue.OperationType.ADD
        );

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = SystemClock.elapsedRealtime();
    }


    /**
     * A non-AR pin uses only the newest buffered point and likewise needs a non-empty buffer.
     */
    public final void startPushPinTelestration(BaseLockSession lockSession) {
        PointF point = touchPoints.get(touchPoints.size() - 1);

        currentDrawable = getModel().newPushPin(point, penColor.colorValue);
        Double[] pointCoordinates = {(double) point.x, (double) point.y};
        lockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.createTelestration(
                        currentDrawable.getDrawableType(), currentDrawable.getUid(), pointCoordinates, currentDrawable.getHexColor()),
                TelestrationQueue.OperationType.ADD
        );

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = SystemClock.elapsedRealtime();
    }



    /**
     * Non-receiver AR pin. It uses the same frozen/not-frozen split as the other AR start methods,
     * and it announces the pin to the communicator before any position is given.
     */
    public final void startArPushPin(RectF imageViewBoxBounds, BaseLockSession lockSession) {
        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;

        if (videoManager.isFrozen()) {
            TelestrationDrawable arDrawable = getModelAR().newRemoteARPushPin(penColor.colorValue, lockSession);
            currentDrawable = arDrawable;

            lockSession.enqueue(
                    TelestrationCommandGenerator.INSTANCE.createTelestration(
                            arDrawable.getDrawableType(), currentDrawable.getUid(), currentDrawable.getHexColor()),
                    TelestrationQueue.OperationType.ADD
            );
        } else {
            currentDrawable = new ARTelestrationDrawablePushPin(
                    videoManager.getLocalParticipant().getParticipantId(),
                    null,
                    1,
                    penColor.colorValue,
                    null
            );

            localDrawablePending = true;
        }

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = -1;

        videoManager.getTelestrationCommunicator().sendPushPinImagePoint(currentDrawable.getUid(), penColor.colorValue);
        // Only the newest buffered point matters for a pin, either placed locally when frozen or
        // sent normalized otherwise.
        if (screenPoints.size() > 0) {
            if (videoManager.isFrozen()) {
                ARTelestrationDrawablePushPin pushPinrDrawable = (ARTelestrationDrawablePushPin) currentDrawable;
                PointF point = screenPoints.get(screenPoints.size() - 1);
                pushPinrDrawable.updatePosition(point, imageViewBoxBounds);
            } else {
                PointF point = screenPoints.get(screenPoints.size() - 1);
                sendNormalizedPoint(point, imageViewBoxBounds, videoManager, currentDrawable);
            }
        }
    }

    // used when the local role is the receiver
    public final void startLocalArPushPin(RectF imageViewBoxBounds, BaseLockSession lockSession) {

        // Receiver AR pin built by the AR model's local factory and enqueued without a position;
        // the newest buffered screen point then places it.
        TelestrationDrawable arDrawable = getModelAR().newLocalARPushPin(penColor.colorValue, lockSession);
        currentDrawable = arDrawable;

        lockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.createTelestration(
                        arDrawable.getDrawableType(), currentDrawable.getUid(), currentDrawable.getHexColor()),
                TelestrationQueue.OperationType.ADD
        );

        if (screenPoints.size() > 0) {
            ARTelestrationDrawablePushPin pushPinDrawable = (ARTelestrationDrawablePushPin) currentDrawable;
            PointF point = screenPoints.get(screenPoints.size() - 1);
            pushPinDrawable.updatePosition(point, imageViewBoxBounds);
        }

        currentDrawableUid = currentDrawable.getUid();
        lastUpdateTime = -1;

    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public void enable() {
        inputEnabled = true;
    }

    public void disable() {
        inputEnabled = false;
    }

    /**
     * The full reset: empties the undo history, clears every model held by the manager, drops the
     * current drawable and stamps lastResetTime.
     */
    public void reset() {
        undoStack.clear();
        TelestrationManager.getInstance().clearTelestrationModels();
        currentDrawableUid = null;
        currentDrawable = null;
        lastResetTime = SystemClock.elapsedRealtime();
    }

    /**
     * Drops the current drawable without touching the models, the buffers or lastResetTime.
     */
    public void clearCurrentDrawable() {
        currentDrawableUid = null;
        currentDrawable = null;
    }

    /**
     * Like clearCurrentDrawable, but also stamps lastResetTime; the models and undoStack are kept.
     */
    public void markReset() {
        currentDrawableUid = null;
        currentDrawable = null;
        lastResetTime = SystemClock.elapsedRealtime();
    }

    public void releaseResources() {

    }

    /**
     * The session is completed only when it is non-null and isComplete is true. The buffers and
     * the current drawable are cleared in every case, so the next MOVE starts a new drawable.
     */
    public void finish(LockSession session, boolean isComplete) {
        if (session != null && isComplete) {
            session.complete();
        }
        clearPoints();

        currentDrawableUid = null;
        currentDrawable = null;
    }

    /**
     * Reads the currentDrawable field for type and uid, so it must run while a drawable is set.
     * The position command is enqueued as REPLACE.
     */
    public final synchronized void updateDrawablePosition(PointF touchPoint, BaseLockSession baseLockSession) {
        Double[] pointCoordinates = {(double) touchPoint.x, (double) touchPoint.y};
        baseLockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.updatePosition(
                        currentDrawable.getDrawableType(), currentDrawable.getUid(), pointCoordinates),
                TelestrationQueue.OperationType.REPLACE
        );
    }

    /**
     * Same pattern as updateDrawablePosition, but builds an end-point update for arrows.
     */
    public final synchronized void updateEndPoint(PointF touchPoint, BaseLockSession baseLockSession) {
        Double[] pointCoordinates = {(double) touchPoint.x, (double) touchPoint.y};
        baseLockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.updateEnd(
                        currentDrawable.getDrawableType(), currentDrawable.getUid(), pointCoordinates),
                TelestrationQueue.OperationType.REPLACE
        );
    }

    /**
     * Appended points are enqueued as ADD, unlike the REPLACE used for positions and end points.
     */
    public final synchronized void appendPoints(ArrayList<PointF> newPoints, BaseLockSession baseLockSession) {
        baseLockSession.enqueue(
                TelestrationCommandGenerator.INSTANCE.append2DPoints(
                        currentDrawable.getDrawableType(), currentDrawable.getUid(), toDoubleLists(newPoints)),
                TelestrationQueue.OperationType.ADD
        );
    }

    /**
     * Converts each PointF into a two-element [x, y] list, widening the floats. Example: (0.25f,
     * 0.5f) becomes [0.25, 0.5]; an empty input gives an empty list.
     */
    public final List<List<Double>> toDoubleLists(ArrayList<PointF> newPoint) {
        List<List<Double>> points = new ArrayList<>();

        for (int i = 0; i < newPoint.size(); i++) {
            double pointXDouble = newPoint.get(i).x;
            double pointYDouble = newPoint.get(i).y;
            points.add(List.of(pointXDouble, pointYDouble));
        }

        return points;
    }

    /**
     * The drawable parameter shadows the field, so the uid sent is that of the drawable passed in.
     * The screen point is converted against the view bounds and the receiver video size, and the
     * result is read back through getImagePoint on the same ControlPoint.
     */
    public final void sendNormalizedPoint(PointF touchEventPoint, RectF imageViewBoxBounds, HLGssVideoManager videoManager, TelestrationDrawable currentDrawable) {
        ControlPoint normalizedPoint = new ControlPoint(touchEventPoint);
        TelestrationUtil.convertScreenPointToNormalizedImagePoint(normalizedPoint, imageViewBoxBounds, TelestrationUtil.getReceiverVideoSize(videoManager));
        videoManager.getTelestrationCommunicator().sendImagePoint(currentDrawable.getUid(), normalizedPoint.getImagePoint());
    }
}
