package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.PointF;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestration;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelAR;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Manages relaying of AR telestrations (image points, world points, push pin poses) between participants.
 */
public class TelestrationRelayManager implements Resettable {
    /**
     * Source of the local participant, role, GSS client, token and state updates used throughout;
     * never replaced after construction.
     */
    public final HLGssVideoManager manager;
    /**
     * Participant id to the id of the direct stream joined for that participant. Every access
     * below synchronizes on this map, and the reverse lookup in getParticipantForStream is a
     * linear scan.
     */
    public Map<String/*participantId*/, String/*streamId*/> participantStreamIds;
    /**
     * Writing ends of relay pipes, keyed by drawable uid. The send methods look a pipe up here by
     * uid, and closeRelayingStream removes it; at most one entry per uid, because storeCloseable
     * closes whatever it replaces.
     */
    public Map<String /*uid*/, Closeable> outputStreams;
    /**
     * Incoming relay streams, keyed by uid, registered by each read loop when it starts so that
     * clearAll and a later stream for the same uid can close them.
     */
    public Map<String /*uid*/, Closeable> inputStreams;
    /**
     * Runs one blocking read loop per incoming relay stream.
     */
    public ExecutorService relayExecutor;

    /**
     * Purpose strings travel with each direct stream and select the reader in dispatchRelayStream,
     * so sender and receiver must use identical values; the image-point purposes have a
     * world-point or pose counterpart used for the return pipe.
     */
    public static final String PURPOSE_CURVE_IMAGE_POINTS = "ar_curve_image_points";
    public static final String PURPOSE_CURVE_WORLD_POINTS = "ar_curve_world_points";

    public static final String PURPOSE_ARROW_IMAGE_POINTS = "ar_arrow_image_points";
    public static final String PURPOSE_ARROW_WORLD_POINTS = "ar_arrow_world_points";

    public static final String PURPOSE_PUSH_PIN_IMAGE_POINTS = "ar_push_pin_image_points";
    public static final String PURPOSE_PUSH_PIN_POSE = "ar_push_pin_pose";

    /**
     * Builds empty maps and an unbounded pool with no core threads.
     */
    public TelestrationRelayManager(HLGssVideoManager manager) {
        this.manager = manager;
        participantStreamIds = new HashMap<String, String>();
        outputStreams = new HashMap<String, Closeable>();
        inputStreams = new HashMap<String, Closeable>();
        // Each stream's read loop holds a thread until its stream ends, so every loop is handed
        // straight to its own thread instead of waiting in a queue; idle threads end after 30
        // seconds.
        relayExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                30L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());

    }

    /**
     * Receives one 4x4 matrix per 64-byte record, as 16 floats in the order they were read; a new
     * array is made for each record.
     */
    public interface MatrixListener {
        void onMatrix(float[] matrix);
    }

    /**
     * Receives one decoded 12-byte record as x, y, z.
     */
    public interface WorldPointListener {
        void onWorldPoint(WorldPoint worldPoint);
    }

    /**
     * Receives one decoded 8-byte record as x, y.
     */
    public interface ImagePointListener {
        void onImagePoint(PointF imagePoint);
    }


    /**
     * Closes every stored incoming and outgoing stream and forgets all participant stream ids.
     * Afterwards getCloseable returns null for every uid, so sendImagePoint and sendWorldPoint
     * silently do nothing until new pipes are opened.
     */
    public void clearAll() {
        closeAll(inputStreams);
        closeAll(outputStreams);

        synchronized (participantStreamIds) {
            participantStreamIds.clear();
        }

    }

    /**
     * Returns the stream id previously stored for the participant, or null if there was none.
     */
    public final String putStreamId(String participantId, String streamId) {
        synchronized (participantStreamIds) {
            return participantStreamIds.put(participantId, streamId);
        }
    }

    /**
     * Reverse lookup by stream id. It returns null when no participant maps to the id, and the
     * first match in HashMap iteration order if several do.
     */
    public final String getParticipantForStream(String streamId) {
        synchronized (participantStreamIds) {
            for (Map.Entry<String, String> entry : participantStreamIds.entrySet()) {
                if (entry.getValue() != null && entry.getValue().equals(streamId)) {
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    /**
     * Null means no stream has been joined for the participant, which is what lets
     * joinRelayingStream request a new one.
     */
    public final String getStreamId(String participantId) {
        synchronized (participantStreamIds) {
            return participantStreamIds.get(participantId);
        }
    }

    public final String removeStreamId(String participantId) {
        synchronized (participantStreamIds) {
            return participantStreamIds.remove(participantId);
        }
    }

    /**
     * Replaces the entry for uid, quietly closing the previous closeable first so that an older
     * pipe or reader for the same drawable is shut down rather than left open.
     */
    public final void storeCloseable(Map<String, Closeable> streams, String uid, Closeable closeable) {
        synchronized (streams) {
            Closeable prev = streams.get(uid);
            if (prev != null) {
                Utils.closeQuietly(prev);
            }
            streams.put(uid, closeable);
        }
    }

    public final Closeable getCloseable(Map<String, Closeable> streams, String uid) {
        synchronized (streams) {
            return streams.get(uid);
        }
    }

    /**
     * Removes and returns the entry without closing it; the caller becomes responsible for closing
     * it, and null comes back when uid is absent.
     */
    public final Closeable takeCloseable(Map<String, Closeable> streams, String uid) {
        synchronized (streams) {
            Closeable closeable = streams.get(uid);
            streams.remove(uid);
            return closeable;
        }
    }

    /**
     * Holds the map lock while closing, so no store or take can interleave with the clear.
     */
    public final void closeAll(Map<String, Closeable> streams) {
        synchronized (streams) {
            for (Closeable closeable : streams.values()) {
                Utils.closeQuietly(closeable);
            }
            streams.clear();
        }
    }

    /**
     * Handles a stream change for a remote participant; a change reported for the local
     * participant returns false at once. Otherwise it leaves the old stream and forgets its id. A
     * receiver then rejoins if the participant's status is "active" in any letter case, and
     * because the id was just removed, joinRelayingStream will request a fresh stream. Returns
     * true in every non-local case.
     */
    public boolean onParticipantStreamChanged(String sessionId, String status, String participantId, String streamId) {
        if (participantId.equals(manager.getLocalParticipant().getParticipantId())) {
            return false; // drop it
        }

        manager.gssClient.leaveDirectStream(manager.token, streamId);
        removeStreamId(participantId);

        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
            StateParticipant participant = manager.getParticipantFromId(participantId);
            if (participant != null && participant.getStatus() != null && participant.getStatus().equalsIgnoreCase("active")) {
                maybeJoinRelayingStream(participantId, false);
            }
        }

        return true;
    }

    /**
     * Joins only when the local role is RECEIVER and AR telestration is available; otherwise it
     * does nothing.
     */
    public void maybeJoinRelayingStream(String participantId, boolean force) {
        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER &&
                manager.isArTelestrationAvailable()) {
            joinRelayingStream(participantId, force);
        }
    }

    /**
     * Same gate as maybeJoinRelayingStream, applied to every remote participant without forcing,
     * so participants that already have a stream id are skipped.
     */
    public void joinAllRelayingStreams() {
        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER &&
                manager.isArTelestrationAvailable()) {
            for (StateParticipant participant : manager.getRemoteParticipants()) {
                joinRelayingStream(participant.getParticipantId(), false);
            }
        }
    }

    /**
     * Stores the joined stream for the participant via joinStreamForParticipant, ignoring session
     * and purpose. The join completes asynchronously, while true is returned at once.
     */
    public boolean onDirectStreamJoined(String sessionId, String purpose, String participantId, String streamId) {
        joinStreamForParticipant(streamId, participantId);

        return true; // continue
    }

    /**
     * Connects a PipedOutputStream to a PipedInputStream. The output end is stored under uid for
     * later sendImagePoint or sendWorldPoint calls. The input end goes out as the body of a direct
     * stream on the participant's stored stream id, with a 60000 ms timeout, and the args {uid,
     * colorStr} become args[0] and args[1] in the receiving handler.
     */
    public void startRelayPipe(String participantId, String uid, String colorStr, String purpose) {
        PipedOutputStream outputStream = new PipedOutputStream();
        PipedInputStream inputStream = null;

        try {
            inputStream = new PipedInputStream(outputStream);
            // Stored before the stream is sent so that writes made right after this call find the
            // pipe; any older pipe under the same uid is closed here.
            storeCloseable(outputStreams, uid, outputStream);

            Object[] args = new Object[]{uid, colorStr};
            int timeout = 60*1000; // 60 seconds
            String streamId = getStreamId(participantId);
            manager.gssClient.sendDirectStream(streamId, purpose, args, inputStream, timeout);
        }
        catch (IOException e) {
            // Both pipe ends are closed quietly when the pipeline cannot be set up.
            Timber.e(e, "andrsdk-342 Cannot create a relaying pipeline");
            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(outputStream);
        }
    }

    /**
     * Same stream-id lookup as startRelayPipe, but the caller supplies the stream and receives the
     * Deferred.
     */
    public final Deferred openDirectStream(String participantId, String purpose, Object[] args, InputStream inputStream, Integer timeout) {
        String streamId = getStreamId(participantId);
        return manager.gssClient.sendDirectStream(streamId, purpose, args, inputStream, timeout);
    }

    /**
     * Only opens the curve image-point pipe to the receiver. The points follow through
     * sendImagePoint with the same uid, and closeRelayingStream ends the stream.
     */
    public void sendCurveImagePoint(String uid, String colorStr) {
        startRelayPipe(manager.getReceiverId(), uid, colorStr, PURPOSE_CURVE_IMAGE_POINTS);
    }

    /**
     * Opens the arrow image-point pipe to the receiver; points follow through sendImagePoint with
     * this uid.
     */
    public void sendArrowImagePoint(String uid, String colorStr) {
        startRelayPipe(manager.getReceiverId(), uid, colorStr, PURPOSE_ARROW_IMAGE_POINTS);
    }

    /**
     * Opens the push-pin image-point pipe to the receiver; points follow through sendImagePoint
     * with this uid.
     */
    public void sendPushPinImagePoint(String uid, String colorStr) {
        startRelayPipe(manager.getReceiverId(), uid, colorStr, PURPOSE_PUSH_PIN_IMAGE_POINTS);
    }

    /**
     * Writes one 8-byte record: x then y as big-endian floats, the layout readImagePointStream
     * decodes. For example, (0.25, 0.5) becomes bytes 3E 80 00 00 3F 00 00 00. A null point or a
     * uid with no open pipe is dropped without error.
     */
    public void sendImagePoint(String uid, PointF point) {
        if (point == null) {
            return;
        }

        OutputStream stream = (OutputStream)getCloseable(outputStreams, uid);
        if (stream == null) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);


        try {
            buffer.putFloat(point.x);
            buffer.putFloat(point.y);
            // putFloat leaves the position at 8. Without rewinding, remaining() would be 0 and
            // nothing would be written.
            buffer.position(0);
            stream.write(buffer.array(), buffer.arrayOffset(), buffer.remaining());
            // Flushing a piped output wakes any reader waiting on the input end, so each point is
            // delivered immediately.
            stream.flush();
            Timber.d("andrsdk-342 send image points: %s", point.toString());
        } catch (IOException e) {
            Timber.e(e, "Cannot write the image points");
        }

    }

    /**
     * Writes one 12-byte record of x, y, z as big-endian floats, matching readWorldPointStream.
     * Null points and unknown uids are dropped.
     */
    public void sendWorldPoint(String uid, WorldPoint point) {
        if (point == null) {
            return;
        }

        OutputStream stream = (OutputStream)getCloseable(outputStreams, uid);
        if (stream == null) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.BIG_ENDIAN);

        try {
            buffer.putFloat(point.x);
            buffer.putFloat(point.y);
            buffer.putFloat(point.z);
            buffer.position(0);
            stream.write(buffer.array(), buffer.arrayOffset(), buffer.remaining());
            stream.flush();
        } catch (IOException e) {
            Timber.e(e, "Cannot write the image points");
        }
    }

    /**
     * Removes the pipe before closing it, so no further write can find it. Once the writer is
     * closed, the piped input given to the direct stream reaches end of stream after its buffered
     * bytes are read.
     */
    public void closeRelayingStream(String uid) {
        Closeable closeable = takeCloseable(outputStreams, uid);
        if (closeable != null) {
            Utils.closeQuietly(closeable);
        }
    }

    /**
     * Chooses the reader by purpose. Each handler only starts a background read and returns
     * promptly. An unknown purpose is logged. The return value depends only on
     * isArTelestrationEnabled, whether or not the purpose was recognised.
     */
    public boolean dispatchRelayStream(String streamId, String purpose, Integer contentType, Object[] args, InputStream inputStream) {
        if (purpose.equals(PURPOSE_CURVE_IMAGE_POINTS)) {
            receiveCurveImagePoints(streamId, args, inputStream);
        }
        else if (purpose.equals(PURPOSE_CURVE_WORLD_POINTS)) {
            receiveCurveWorldPoints(streamId, args, inputStream);
        }
        else if (purpose.equals(PURPOSE_ARROW_IMAGE_POINTS)) {
            receiveArrowImagePoints(streamId, args, inputStream);
        }
        else if (purpose.equals(PURPOSE_ARROW_WORLD_POINTS)) {
            receiveArrowWorldPoints(streamId, args, inputStream);
        }
        else if (purpose.equals(PURPOSE_PUSH_PIN_IMAGE_POINTS)) {
            receivePushPinImagePoints(streamId, args, inputStream);
        }
        else if (purpose.equals(PURPOSE_PUSH_PIN_POSE)) {
            receivePushPinPose(streamId, args, inputStream);
        }
        else {
            Timber.w("Unknown relaying purpose: %s", purpose);
        }

        return manager.isArTelestrationEnabled();
    }

    /**
     * Applies relayed push-pin poses. Each 64-byte matrix becomes the pin's model matrix and is
     * followed by an update to GSS. If no pin with this uid exists in the model, one is created
     * locally on the first non-null matrix and announced with a create command. The completion
     * block marks the pin completed and refreshes the camera frame lock. Requires both uid and
     * color in args.
     */
    public final void receivePushPinPose(String streamId, Object[] args, final InputStream inputStream) {
        if (args != null && args.length > 1) {
            final String uid = (String)args[0];
            final String colorStr = (String)args[1];
            final AtomicReference<ARTelestrationDrawablePushPin> pushPinReference = new AtomicReference<ARTelestrationDrawablePushPin>();
            final TelestrationModelAR model = TelestrationManager.getInstance().getTelestrationModelAR();

            readMatrixStream(streamId, args, inputStream, new MatrixListener() {
                @Override
                public void onMatrix(float[] matrix) {
                    // The model is consulted on every record, so a pin registered under this uid
                    // by other code takes over from the one held in the reference.
                    if (model.getARPushPin(uid) != null) {
                        pushPinReference.set(model.getARPushPin(uid));
                    }
                    if (matrix == null) {
                        return;
                    }

                    ARTelestrationDrawablePushPin pushPin = pushPinReference.get();
                    if (pushPin == null) {
                        pushPin = model.newARPushPin(manager.getLocalParticipant().getParticipantId(), uid, 0, colorStr, null, true);
                        pushPinReference.set(pushPin);

                        sendCreateTelestration(pushPin);
                    }

                    pushPin.setModelMatrix(matrix);
                    pushPin.sendUpdateToGSS();
                    Timber.d("Receive ARPushPin Pose: %s", Arrays.toString(matrix));
                }
            }, new Runnable() {
                @Override
                public void run() {
                    ARTelestrationDrawablePushPin pushPin = pushPinReference.get();
                    if (pushPin != null) {
                        pushPin.setDrawingCompleted(true);
                    }

                    model.updateARCameraCurrentFrameLock();
                    Timber.d("ARPushPin Completed");
                }
            });
        }
    }

    /**
     * Handles push-pin image points from a known participant; streams with no mapped participant
     * are dropped. When the manager is not frozen, it builds a remote pin bound to the current
     * lock session, announces it, and publishes its pose to GSS. When frozen, it builds a local
     * pin, opens a PURPOSE_PUSH_PIN_POSE return pipe to the sender under the same uid, and streams
     * the pin's model matrix back through it.
     */
    public final void receivePushPinImagePoints(String streamId, Object[] args, final InputStream inputStream) {
        if (args != null && args.length > 1) {
            final String uid = (String)args[0];
            final String colorStr = (String)args[1];
            final String participantId = getParticipantForStream(streamId);
            if (participantId == null) {
                Timber.d("Cannot find a participant for a stream");
                return;
            }

            final boolean isScanner = !manager.isFrozen();

            if (!isScanner) {
                // Opened before reading starts so the pipe is stored by the time the first matrix
                // is written.
                startRelayPipe(participantId, uid, colorStr, PURPOSE_PUSH_PIN_POSE);
            }

            final TelestrationModelAR model = TelestrationManager.getInstance().getTelestrationModelAR();
            final AtomicReference<ARTelestrationDrawablePushPin> pushPinReference = new AtomicReference<ARTelestrationDrawablePushPin>();

            readImagePointStream(streamId, args, inputStream, new ImagePointListener() {
                @Override
                public void onImagePoint(PointF imagePoint) {
                    Timber.d("ARPushPin Image Point (" + imagePoint.x + ", " + imagePoint.y + ")");

                    ARTelestrationDrawablePushPin pushPin = pushPinReference.get();
                    // Creation, camera setup and beginDrawingARTelestration happen once, on the
                    // first point; later points reuse the same pin.
                    if (pushPin == null) {
                        if (isScanner) {
                            pushPin = model.newRemoteARPushPin(manager.getLocalParticipant().getParticipantId(), uid, 0, colorStr, manager.getLockManager().currentSession);
                            pushPinReference.set(pushPin);
                            sendCreateTelestration(pushPin);
                        }
                        else {
                            pushPin = new ARTelestrationDrawablePushPin(participantId, uid, 0, colorStr, null);
                            pushPinReference.set(pushPin);
                        }

                        pushPin.setupForLocalCamera(model.getARCamera());
                        model.beginDrawingARTelestration(pushPin);
                    }

                    // Only when the pin reports that this point was processed is a pose sent,
                    // either as a GSS command or as matrix bytes.
                    if (pushPin.processNormalizedImagePoint(imagePoint)) {
                        if (isScanner) {
                            sendPushPinPose(pushPin);
                        }
                        else {
                            // The matrix bytes are written in big-endian order; the far end reads
                            // them with readMatrixStream in 64-byte records. If the return pipe
                            // has already gone, the point is skipped.
                            ByteBuffer matrix = pushPin.getModelMatrix(ByteOrder.BIG_ENDIAN);
                            OutputStream outputStream = (OutputStream) getCloseable(outputStreams, uid);
                            if (outputStream == null) {
                                return;
                            }

                            try {
                                outputStream.write(matrix.array(), matrix.arrayOffset(), matrix.remaining());
                                outputStream.flush();
                                Timber.d("Send a Push Pin Model Matrix");
                            }
                            catch (IOException e) {
                                Timber.e(e, "Cannot write the push pin matrix");
                            }
                        }
                    }
                }
            }, new Runnable() {
                // Runs once the image stream ends or fails. It marks the pin completed, completes
                // its lock session if it has one, and refreshes the frame lock. Closing the return
                // pipe then lets the peer's pose reader reach end of stream; in the not-frozen
                // case no pipe exists and closeRelayingStream does nothing.
                @Override
                public void run() {
                    ARTelestrationDrawablePushPin pushPin = pushPinReference.get();
                    if (pushPin != null) {
                        pushPin.setDrawingCompleted(true);
                        final LockSession lockSession = pushPin.getLockSession();
                        if (lockSession != null) {
                            lockSession.complete();
                        }
                    }

                    model.updateARCameraCurrentFrameLock();
                    closeRelayingStream(uid);
                }
            });
        }
    }

    /**
     * Arrow counterpart of receivePushPinImagePoints. When not frozen, it builds a remote arrow
     * and sends vertex and index updates to GSS. When frozen, it builds a local arrow and relays
     * its vertices back as world points on a PURPOSE_ARROW_WORLD_POINTS pipe.
     */
    public final void receiveArrowImagePoints(String streamId, Object[] args, final InputStream inputStream) {
        if (args != null && args.length > 1) {
            final String uid = (String)args[0];
            final String colorStr = (String)args[1];
            final String participantId = getParticipantForStream(streamId);
            if (participantId == null) {
                Timber.d("Cannot find a participant for a stream");
                return;
            }

            final boolean isScanner = !manager.isFrozen();

            if (!isScanner) {
                startRelayPipe(participantId, uid, colorStr, PURPOSE_ARROW_WORLD_POINTS);
            }

            final TelestrationModelAR model = TelestrationManager.getInstance().getTelestrationModelAR();
            final AtomicReference<ARTelestrationDrawableArrow> arrowReference = new AtomicReference<ARTelestrationDrawableArrow>();

            readImagePointStream(streamId, args, inputStream, new ImagePointListener() {
                @Override
                public void onImagePoint(PointF imagePoint) {
                    Timber.d("ARArrow Image Point (" + imagePoint.x + ", " + imagePoint.y + ")");

                    ARTelestrationDrawableArrow arrow = arrowReference.get();
                    if (arrow == null) {
                        if (isScanner) {
                            arrow = model.newRemoteARArrow(manager.getLocalParticipant().getParticipantId(), uid, 0, colorStr, manager.getLockManager().currentSession);
                            arrowReference.set(arrow);
                            sendCreateTelestration(arrow);
                        }
                        else {
                            arrow = new ARTelestrationDrawableArrow(participantId, uid, 0, colorStr, null);
                            arrowReference.set(arrow);
                        }

                        arrow.setupForLocalCamera(model.getARCamera());
                        model.beginDrawingARTelestration(arrow);
                    }

                    Timber.d("Process Point: %s", imagePoint);

                    if (arrow.processNormalizedImagePoint(imagePoint)) {
                        if (isScanner) {
                            sendArrowUpdate(arrow);
                        }
                        else {
                            // The vertices are read as groups of four floats (x, y, z, w), so
                            // count is the number of vertices. Only exactly 7 vertices (28 floats)
                            // are relayed: each w is dropped and 7 twelve-byte world points are
                            // written, which is the batch receiveArrowWorldPoints waits for.
                            FloatBuffer vertices = arrow.getVertices(ByteOrder.BIG_ENDIAN);
                            if (vertices != null) {
                                int count = vertices.remaining() / 4;
                                if (count == 7) {
                                    for (int i = 0; i < count; i++) {
                                        WorldPoint worldPoint = new WorldPoint(vertices.get(), vertices.get(), vertices.get());
                                        vertices.get(); // this is w
                                        sendWorldPoint(uid, worldPoint);
                                    }
                                }
                                else {
                                    Timber.d("arrow vertex count is not correct");
                                }
                            }
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    ARTelestrationDrawableArrow arrow = arrowReference.get();
                    if (arrow != null) {
                        arrow.setDrawingCompleted(true);
                        final LockSession lockSession = arrow.getLockSession();
                        if (lockSession != null) {
                            lockSession.complete();
                        }
                    }

                    model.updateARCameraCurrentFrameLock();
                    closeRelayingStream(uid);
                }
            });
        }
    }

    /**
     * Rebuilds an arrow from relayed world points. Each point adds x, y, z and w = 1 to a 28-float
     * buffer, so every 7 points fill it. A full buffer replaces the arrow's vertices, creates and
     * announces the arrow if needed, and sends an update; points left over in a partly filled
     * buffer when the stream ends are never applied.
     */
    public final void receiveArrowWorldPoints(String streamId, Object[] args, final InputStream inputStream) {
        if (args != null && args.length >= 2) {
            final String uid = (String)args[0];
            final String colorStr = (String)args[1];
            final AtomicReference<ARTelestrationDrawableArrow> arrowReference = new AtomicReference<ARTelestrationDrawableArrow>();
            final TelestrationModelAR model = TelestrationManager.getInstance().getTelestrationModelAR();
            // 28 * 4 = 112 bytes viewed as 28 floats, which is 7 vertices of 4 components each.
            final FloatBuffer vertices = ByteBuffer.allocate(28*4).asFloatBuffer();

            readWorldPointStream(streamId, args, inputStream, new WorldPointListener() {
                @Override
                public void onWorldPoint(WorldPoint worldPoint) {
                    // Checked on every callback, so an arrow already registered in the model under
                    // this uid is reused rather than a second one being created.
                    if (model.getARArrow(uid) != null) {
                        arrowReference.set(model.getARArrow(uid));
                    }

                    if (worldPoint == null) {
                        return;
                    }

                    vertices.put(worldPoint.x);
                    vertices.put(worldPoint.y);
                    vertices.put(worldPoint.z);
                    vertices.put(1);
                    Timber.d("ARArrow World Point: " + worldPoint.x + ", " + worldPoint.y + ", " + worldPoint.z);

                    // Example: after the 7th point the position is 28 of 28, hasRemaining is
                    // false, and the arrow is updated.
                    if (!vertices.hasRemaining()) {
                        ARTelestrationDrawableArrow arrow = arrowReference.get();
                        if (arrow == null) {
                            arrow = model.newARArrow(manager.getLocalParticipant().getParticipantId(), uid, 0, colorStr, null, true);
                            arrowReference.set(arrow);

                            sendCreateTelestration(arrow);
                        }

                        // Rewound so setVertices reads from index 0, then rewound again so the
                        // next point starts a fresh batch at index 0.
                        vertices.position(0);
                        arrow.setVertices(vertices);
                        vertices.position(0);

                        arrow.sendUpdateToGSS();

                        Timber.d("Arrow Updated");
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    ARTelestrationDrawableArrow arrow = arrowReference.get();
                    if (arrow != null) {
                        arrow.setDrawingCompleted(true);
                    }

                    model.updateARCameraCurrentFrameLock();
                    Timber.d("AR Arrow Completed");
                }
            });
        }
    }

    /**
     * Rebuilds a curve from relayed world points, appending each point as it arrives. The curve is
     * looked up in the model under uid, or created once and announced, and the completion block
     * marks it completed.
     */
    public final void receiveCurveWorldPoints(String streamId, Object[] args, final InputStream inputStream) {
        if (args != null && args.length > 1) {
            final String uid = (String)args[0];
            final String colorStr = (String)args[1];
            final AtomicReference<ARTelestrationDrawableCurve> lineReference = new AtomicReference<ARTelestrationDrawableCurve>();
            final TelestrationModelAR model = TelestrationManager.getInstance().getTelestrationModelAR();

            readWorldPointStream(streamId, args, inputStream, new WorldPointListener() {
                @Override
                public void onWorldPoint(WorldPoint worldPoint) {
                    if (worldPoint == null) {
                        return;
                    }

                    if (model.getARCurve(uid) != null) {
                        lineReference.set(model.getARCurve(uid));
                    }

                    ARTelestrationDrawableCurve line = lineReference.get();
                    if (line == null) {
                        line = model.newARCurve(manager.getLocalParticipant().getParticipantId(), uid, 0, colorStr, null, true);
                        lineReference.set(line);

                        sendCreateTelestration(line);
                    }

                    line.addWorldPointFromReceiver(worldPoint);
                    Timber.d("ARCurve World Point: " + worldPoint.x + ", " + worldPoint.y + ", " + worldPoint.z);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    ARTelestrationDrawableCurve line = lineReference.get();

                    if (line != null) {
                        line.setDrawingCompleted(true);
                    }

                    model.updateARCameraCurrentFrameLock();
                }
            });
        }
    }

    /**
     * Handles curve image points. Only uid is required; the color defaults to "#FF0000" when args
     * has no second entry. When not frozen, each point is converted to a world point and added as
     * a control point of a remote curve tied to the current lock session. When frozen, the
     * converted point goes back to the sender on a PURPOSE_CURVE_WORLD_POINTS pipe. Points that
     * convert to null are skipped.
     */
    public final void receiveCurveImagePoints(final String streamId, Object[] args, final InputStream inputStream) {
        if (args != null && args.length > 0) {
            final String uid = (String)args[0];
            final String colorStr = (args.length >= 2) ? (String)args[1] : "#FF0000";
            final String participantId = getParticipantForStream(streamId);
            if (participantId == null) {
                Timber.d("Cannot find a participant for a stream");
                return;
            }

            final boolean isScanner = !manager.isFrozen();

            if (!isScanner) {
                // The return pipe shares the uid, so receiveCurveWorldPoints on the other side can
                // find or create the same curve.
                startRelayPipe(participantId, uid, colorStr, PURPOSE_CURVE_WORLD_POINTS);
            }

            final TelestrationModelAR model = TelestrationManager.getInstance().getTelestrationModelAR();
            final AtomicReference<ARTelestrationDrawableCurve> lineReference = new AtomicReference<ARTelestrationDrawableCurve>();

            readImagePointStream(streamId, args, inputStream, new ImagePointListener() {
                @Override
                public void onImagePoint(PointF pointFF) {

                    ARTelestrationDrawableCurve line = lineReference.get();

                    // The curve is created and its drawing begun on the first point only.
                    if (line == null) {
                        if (isScanner) {
                            line = model.newRemoteARCurve(manager.getLocalParticipant().getParticipantId(), uid, 0, colorStr, manager.getLockManager().currentSession);
                            lineReference.set(line);

                            sendCreateTelestration(line);
                        }
                        else {
                            line = new ARTelestrationDrawableCurve(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), null, 1, colorStr);
                            lineReference.set(line);
                        }

                        line.setupForLocalCamera(model.getARCamera());
                        model.beginDrawingARTelestration(line);
                    }

                    WorldPoint worldPoint = line.convertNormalizedImagePoint(pointFF);
                    if (worldPoint != null) {
                        Timber.d("ARCurve Image Point (" + pointFF.x + ", " + pointFF.y + ") -> (" + worldPoint.x + ", " + worldPoint.y + ", " + worldPoint.z + ")");
                        if (isScanner) {
                            line.addControlPoint(new ControlPoint(worldPoint));
                        } else {
                            sendWorldPoint(uid, worldPoint);
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    ARTelestrationDrawableCurve line = lineReference.get();
                    if (line != null) {
                        line.setDrawingCompleted(true);
                        final LockSession lockSession = line.getLockSession();
                        if (lockSession != null) {
                            lockSession.complete();
                        }
                    }

                    model.updateARCameraCurrentFrameLock();
                    closeRelayingStream(uid);
                }
            });
        }
    }

    /**
     * Starts a pool thread that reads 8-byte records until end of stream. If args is empty or the
     * stream is null, it returns without reading and the completion block never runs. The listener
     * and the completion block both run on that pool thread.
     */
    public final void readImagePointStream(final String streamId, Object[] args, final InputStream inputStream, final ImagePointListener imagePointListener, final Runnable completionBlock) {
        if (args == null || args.length == 0  || inputStream == null) {
            return;
        }
        final String uid = (String) args[0];
        relayExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Registered under uid first, which closes any older stream with the same uid and
                // lets clearAll close this one.
                storeCloseable(inputStreams, uid, inputStream);

                ByteBuffer pack = ByteBuffer.allocate(8);
                pack.order(ByteOrder.BIG_ENDIAN);
                try {
                    while (true) {
                        // Reads into the unfilled tail of the buffer, so a record split across
                        // reads is reassembled. For example, reads of 5 and then 3 bytes give
                        // position 5, then 8, and only then a point is decoded.
                        int bytes = inputStream.read(pack.array(), pack.arrayOffset() + pack.position(), pack.remaining());
                        // End of stream stops the loop; a partly filled record is discarded.
                        if (bytes < 0) {
                            break;
                        } else {
                            pack.position(pack.position() + bytes);
                            if (pack.hasRemaining()) {
                                continue;
                            }
                        }

                        pack.position(0);
                        if (imagePointListener != null) {
                            imagePointListener.onImagePoint(new PointF(pack.getFloat(), pack.getFloat()));
                        }
                        // Rewound so the next read refills the record from byte 0.
                        pack.position(0);
                    }
                }
                catch (IOException ioe) {
                    Timber.d(ioe, "error when reading relaying stream");
                }
                finally {
                    // The stream is closed and the completion block runs whether the loop ended at
                    // end of stream, on an IOException or on an unchecked exception from the
                    // listener.
                    Utils.closeQuietly(inputStream);
                    if (completionBlock != null) {
                        completionBlock.run();
                    }
                }
            }
        });
    }

    /**
     * Same read loop as readImagePointStream, but with 12-byte records decoded as x, y, z.
     */
    public final void readWorldPointStream(final String streamId, Object[] args, final InputStream inputStream, final WorldPointListener worldPointListener, final Runnable completionBlock) {
        if (args == null || args.length == 0  || inputStream == null) {
            return;
        }
        final String uid = (String) args[0];
        relayExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Registers under uid, closing any older stream with the same uid.
                storeCloseable(inputStreams, uid, inputStream);

                ByteBuffer pack = ByteBuffer.allocate(12);
                pack.order(ByteOrder.BIG_ENDIAN);
                try {
                    while (true) {
                        int bytes = inputStream.read(pack.array(), pack.arrayOffset() + pack.position(), pack.remaining());
                        if (bytes < 0) {
                            break;
                        } else {
                            // Partial reads accumulate until all 12 bytes are present.
                            pack.position(pack.position() + bytes);
                            if (pack.hasRemaining()) {
                                continue;
                            }
                        }

                        pack.position(0);
                        if (worldPointListener != null) {
                            worldPointListener.onWorldPoint(new WorldPoint(pack.getFloat(), pack.getFloat(), pack.getFloat()));
                        }
                        pack.position(0);
                    }
                }
                catch (IOException ioe) {
                    Timber.e(ioe, "error when reading relaying stream");
                }
                finally {
                    // Runs on every exit path, so drawables are always finalised once reading
                    // stops.
                    Utils.closeQuietly(inputStream);
                    if (completionBlock != null) {
                        completionBlock.run();
                    }
                }
            }
        });
    }

    /**
     * Same read loop with 64-byte records, each decoded into a new 16-float array.
     */
    public final void readMatrixStream(final String streamId, Object[] args, final InputStream inputStream, final MatrixListener matrixListener, final Runnable completionBlock) {
        if (args == null || args.length == 0  || inputStream == null) {
            return;
        }
        final String uid = (String) args[0];
        relayExecutor.execute(new Runnable() {
            @Override
            public void run() {
                storeCloseable(inputStreams, uid, inputStream);

                ByteBuffer pack = ByteBuffer.allocate(64);
                pack.order(ByteOrder.BIG_ENDIAN);
                try {
                    while (true) {
                        int bytes = inputStream.read(pack.array(), pack.arrayOffset() + pack.position(), pack.remaining());
                        if (bytes < 0) {
                            break;
                        } else {
                            pack.position(pack.position() + bytes);
                            if (pack.hasRemaining()) {
                                continue;
                            }
                        }

                        pack.position(0);
                        // A fresh array per record, so a listener may keep the matrix after the
                        // callback returns.
                        float[] matrix = new float[16];
                        for (int i = 0; i < 16; i++) {
                            matrix[i] = pack.getFloat();
                        }

                        if (matrixListener != null) {
                            matrixListener.onMatrix(matrix);
                        }

                        pack.position(0);
                    }
                }
                catch (IOException ioe) {
                    Timber.e(ioe, "error when reading relaying stream");
                }
                finally {
                    Utils.closeQuietly(inputStream);
                    if (completionBlock != null) {
                        completionBlock.run();
                    }
                }
            }
        });
    }

    /**
     * Rolls back local drawables for commands the server did not accept. The uid is the last path
     * segment, so "a/b/xyz" gives "xyz" and a path without "/" is used whole. CREATE drawables are
     * removed immediately, with a redraw only if one existed. UPDATE and APPEND uids are collected
     * and reset together at the end. Other operations are ignored.
     */
    public final void resetTelestrations(List<GssStateCommand> commands) {
        Set<String> removedDrawables = new HashSet<>();

        for (GssStateCommand command : commands) {
            String path = command.getPath();
            String[] pathComponents = path.split("/");
            String uid = pathComponents[pathComponents.length - 1];

            switch (command.getStateOperation()) {
                case UPDATE:
                case APPEND:
                    removedDrawables.add(uid);
                    break;
                case CREATE:
                    Object object = TelestrationManager.getInstance().removeDrawable(uid);
                    if (object != null) {
                        TelestrationManager.getInstance().triggerUpdate();
                    }
                    break;
            }
        }

        TelestrationManager.getInstance().reset(removedDrawables);
    }

    /**
     * Requests a new direct stream only when none is stored for the participant, or when forced.
     * On success the stream is joined and stored through joinStreamForParticipant; on failure the
     * error is only logged.
     */
    public final void joinRelayingStream(final String participantId, boolean force) {
        if (getStreamId(participantId) == null || force) {
            Deferred deferred = manager.gssClient.requestDirectStream(manager.token, participantId);
            deferred.addBlocks(streamId -> joinStreamForParticipant((String) streamId, participantId), new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    Timber.e(throwable, "andrsdk-341 error joining relaying stream");
                    return throwable;
                }
            });
        }
    }

    /**
     * Joins the stream. After the join succeeds, it leaves any stream previously stored for the
     * participant and then stores the new id, so lookups keep returning the old id until the new
     * one is joined. Join failures are logged and the stored id stays unchanged.
     */
    public final Deferred joinStreamForParticipant(final String streamId, final String participantId) {
        Deferred deferred = manager.gssClient.joinDirectStream(manager.token, streamId);
        deferred.addBlocks(o -> {
                    /* if it is a replacement stream, leave the previous one */
                    String prevStreamId = getStreamId(participantId);
                    if (prevStreamId != null) {
                        manager.gssClient.leaveDirectStream(manager.token, prevStreamId);
                    }

                    putStreamId(participantId, streamId);

                    return 0;
            },
            new Errback() {
                @Override
                public Object eb(Throwable e) throws Exception {
                    Timber.e(e, "andrsdk-341 Cannot join a relaying stream");
                    return false;
                }
            });

         return deferred;
    }

    /**
     * Announces a new drawable with its type, uid and hex color as a single create command; null
     * is ignored.
     */
    public final void sendCreateTelestration(ARTelestration telestration) {
        if (telestration == null) {
            return;
        }

        List<GssStateCommand> commands = new ArrayList<>();
        GssStateCommand createCommand = TelestrationCommandGenerator.INSTANCE.createTelestration(telestration.getDrawableType(), telestration.getUid(), telestration.getHexColor());
        commands.add(createCommand);

        sendTelestrationCommands(commands);
    }

    /**
     * Sends vertices and indices as two commands, so they go through the batch path and can each
     * fail separately. Nothing is sent when the arrow has no vertices or no indices, or when
     * either GSS array is null.
     */
    public final void sendArrowUpdate(ARTelestrationDrawableArrow arrow) {
        if (arrow == null || arrow.isEmptyVertexIndices() || arrow.isEmptyVertices()) {
            return;
        }

        Double[] vertices = arrow.getVerticesForGSS();
        Integer[] indices = arrow.getVertexIndicesForGSS();
        if (vertices == null || indices == null) {
            return;
        }

        // Both commands are built while holding the arrow's lock.
        synchronized (arrow) {
            GssStateCommand verticesCommand = TelestrationCommandGenerator.INSTANCE.updateSurfaceVertices(arrow.getDrawableType(), arrow.getUid(), vertices);
            GssStateCommand indicesCommand = TelestrationCommandGenerator.INSTANCE.updateSurfaceVertexIndices(arrow.getDrawableType(), arrow.getUid(), indices);

            List<GssStateCommand> commands = Arrays.asList(verticesCommand, indicesCommand);
            sendTelestrationCommands(commands);
        }

    }

    /**
     * Appends one point, wrapped as a list holding one [x, y, z] list of doubles.
     */
    public final void sendCurvePoint(ARTelestrationDrawableCurve curve, WorldPoint worldPoint) {
        if (curve == null || worldPoint == null) {
            return;
        }

        List<List<Double>> points = new ArrayList<>();
        List<Double> point = Arrays.asList((double) worldPoint.x, (double) worldPoint.y, (double) worldPoint.z);
        points.add(new ArrayList<>(point));

        GssStateCommand command = TelestrationCommandGenerator.INSTANCE.appendWorldPoints(curve.getDrawableType(), curve.getUid(), points);
        List<GssStateCommand> commands = Collections.singletonList(command);
        sendTelestrationCommands(commands);
    }


    /**
     * Publishes the pin's pose as a single command; nothing is sent when the pin or its pose is
     * null.
     */
    public final void sendPushPinPose(ARTelestrationDrawablePushPin pushPin) {
        if (pushPin == null) {
            return;
        }

        final Double[] pose = pushPin.getPoseForGss();
        if (pose == null) {
            return;
        }

        final GssStateCommand command = TelestrationCommandGenerator.INSTANCE.updatePose(pushPin.getDrawableType(), pushPin.getUid(), pose);
        List<GssStateCommand> commands = Collections.singletonList(command);
        sendTelestrationCommands(commands);
    }

    /**
     * Sends commands and rolls back on failure. Two or more commands go as a batch, and any
     * command whose per-index result is false is passed to resetTelestrations. A single command
     * goes through updateState. An empty list yields an already-resolved Deferred. On an error
     * every command is reset, and an INVALID_STATE_CHANGE error code also posts a
     * PhotoLockDeniedEvent for a telestration lock.
     */
    public Deferred sendTelestrationCommands(final List<GssStateCommand> commands) {
        String msg = "";
        for (GssStateCommand cmd : commands) {
            msg += cmd.toString();
        }

        Timber.d(">>andrsdk-342 sendTelestrationMessages: %s", msg);

        Deferred deferredAttempt;

        if (commands.size() > 1) {
            deferredAttempt = manager.updateBatchState(commands);
            deferredAttempt.addCallback(result -> {
                    List<GssStateCommand> failedCommands = new ArrayList<>(commands.size());
                    // The batch result is read as one Boolean per command, in the order sent. For
                    // example, {true, false} for [vertices, indices] resets only the indices
                    // command.
                    Object[] data = (Object[])result;
                    for (int i = 0; i < data.length; i++) {
                        if (!(Boolean)data[i]) {
                            failedCommands.add(commands.get(i));
                        }
                    }

                    if (!failedCommands.isEmpty()) {
                        Timber.e("andr-1708 failed command");
                        resetTelestrations(failedCommands);
                    }

                    return data;
            });
        } else if (commands.size() == 1) {
            deferredAttempt = manager.updateState(commands.get(0));
        } else {
            deferredAttempt = new Deferred();
            deferredAttempt.resolve(true);
        }

        deferredAttempt.addErrback(new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                Timber.e(throwable, "andrsdk-342 error sending telestration messages: %s", commands.size());

                if (commands.get(0) != null) {
                    Timber.e("andrsdk-342 could not send telestration message\n%s", (commands.get(0)).toString());
                }

                // Only this specific error code is reported as a denied photo lock; every other
                // error is only logged before the rollback.
                if (BallyhooExceptionDB.getErrorCode(throwable) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
                    EventBus.getDefault().post(new PhotoLockDeniedEvent(manager.getLocalParticipant(), PhotoLockType.TELESTRATION));
                }

                resetTelestrations(commands);

                return false;
            }
        });

        return deferredAttempt;
    }

    /**
     * Resets by closing every stream and forgetting all stream ids.
     */
    @Override
    public void reset() {
        clearAll();
    }


}
