/*
 * Feeds touch strokes through the telestration touch handler and checks both the local model it
 * builds and the state commands it sends to the call layer. Most tests run with the manager's gss
 * client replaced, in setUp, by a dynamic proxy that records each call's method name and
 * arguments, so commands can be read without a server. The integration test instead joins a local
 * StubServers server with a real client, while a second plain client acts as the other
 * participant. HLGssVideoManager and TelestrationManager are shared singletons, so setUp and
 * tearDown reset the client, participant id and models around each test.
 */
package com.renvevex.lime.hlsdk.views;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.di.SdkComponentHolder;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.CallEventListener;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.LetterboxTransformController;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;

import java.lang.reflect.Proxy;
import com.renvevex.stubs.server.StubServers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Strokes drawn by touch, as the gesture handler feeds them to the telestration handler, and the
 * commands that reach the call layer.
 */
@RunWith(RobolectricTestRunner.class)
public class TelestrationTouchTest {
    private static final Rect VIEW = new Rect(0, 0, 1600, 900);

    /** Method names and arguments of every call the session makes on the call layer. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Holds each recorded call's argument array at the same index as that call's name in calls.
     */
    private final List<Object[]> callArgs = new ArrayList<>();
    private final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;

    @Before
    public void setUp() {
        SdkComponentHolder.INSTANCE.initialize(RuntimeEnvironment.getApplication());
        // A dynamic proxy for GssClientInterface replaces the network client, so each interface
        // call is logged rather than sent.
        manager.gssClient = (GssClientInterface) Proxy.newProxyInstance(
                GssClientInterface.class.getClassLoader(), new Class<?>[]{GssClientInterface.class},
                (proxy, method, args) -> {
                    // Object methods are answered directly and not logged, so equals, hashCode and
                    // toString never show up in calls.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "client";
                    }
                    calls.add(method.getName());
                    callArgs.add(args);
                    // Boolean methods get false, methods returning Deferred get a new Deferred,
                    // and every other method gets null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == Deferred.class ? new Deferred() : null;
                });
        manager.sessionKey = "session-1";
        // token-1 is the value the batch call is expected to carry as its first argument.
        manager.token = "token-1";
        // helper-1 becomes the owner of strokes drawn locally.
        manager.setLocalParticipantId("helper-1");
        // With an identity photo transform, the expected annotation points below follow from the
        // view size alone.
        manager.setPhotoTransformationMatrix(LetterboxTransformController.Companion.getIDENTITY_MATRIX().clone());
        TelestrationManager.getInstance().clearTelestrationModels();
    }

    @After
    public void tearDown() {
        // The manager is a process-wide singleton, so the recording proxy, participant id and
        // models are reset here rather than carried into the next test.
        manager.gssClient = NullClient.getInstance();
        manager.setLocalParticipantId(null);
        TelestrationManager.getInstance().clearTelestrationModels();
    }

    private static MotionEvent event(int action, long time, float x, float y) {
        // Uses down time 0, the given event time and no meta state; every event of a stroke shares
        // that down time.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    /**
     * One pen stroke: down, a move that starts the stroke, a later move and the lift. The gesture
     * handler buffers the down and the first move before handing the move on.
     */
    private String drawStroke(TelestrationTouchHandler handler, BaseLockSession session, float dx) {
        handler.addTouchPoint(event(MotionEvent.ACTION_DOWN, 0, 400 + dx, 450), VIEW);
        MotionEvent start = event(MotionEvent.ACTION_MOVE, 400, 800 + dx, 450);
        handler.addTouchPoint(start, VIEW);
        // The first move goes to both addTouchPoint and handleTouch. currentDrawableUid is read
        // after this call, once the stroke has a drawable.
        handler.handleTouch(start, VIEW, session, TouchGestureHandler.GestureMode.TELESTRATE);
        String uid = handler.currentDrawableUid;
        SystemClock.sleep(150);
        handler.handleTouch(event(MotionEvent.ACTION_MOVE, 450, 800 + dx, 225), VIEW, session, TouchGestureHandler.GestureMode.TELESTRATE);
        SystemClock.sleep(150);
        // With dx 0 the stroke runs through (400,450), (800,450), (800,225) and (1200,225) in
        // screen pixels.
        handler.handleTouch(event(MotionEvent.ACTION_UP, 500, 1200 + dx, 225), VIEW, session, TouchGestureHandler.GestureMode.TELESTRATE);
        return uid;
    }

    private static void assertPoints(double[] expected, Object points) {
        List<Double> flat = new ArrayList<>();
        // Each point is a two-element list of Double. The points are flattened to x, y, x, y so
        // they can be compared with one flat array at 1e-4.
        for (Object point : (List<?>) points) {
            for (Object value : (List<?>) point) {
                flat.add((Double) value);
            }
        }
        assertEquals(expected.length, flat.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], flat.get(i), 1e-4);
        }
    }

    @Test
    public void curveDrawnByTouchBecomesTheModelAndTheSessionCommands() {
        TelestrationTouchHandler handler = new TelestrationTouchHandler();
        handler.setToolAndColor(TelestrationTool.PEN, ColorOption.BLUE);
        BaseLockSession session = new BaseLockSession(manager);

        String uid = drawStroke(handler, session, 0);

        // Screen pixels become annotation space: x over the 16:9 width, y upwards over the height.
        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        assertEquals(1, model.getCurves().size());
        TelestrationDrawableCurve curve = model.getCurve(uid);
        assertEquals("helper-1", curve.getOwner());
        assertEquals(ColorOption.BLUE.colorValue, curve.getHexColor());
        List<PointF> points = curve.getPoints();
        // x is divided by 1600, so 400, 800, 800 and 1200 give 0.25, 0.5, 0.5 and 0.75. y is 1
        // minus y/900, so 450 and 225 give 0.5 and 0.75.
        double[] expected = {0.25, 0.5, 0.5, 0.5, 0.5, 0.75, 0.75, 0.75};
        assertEquals(4, points.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], points.get(i).x, 1e-4);
            assertEquals(expected[2 * i + 1], points.get(i).y, 1e-4);
        }
        // After the lift the stroke's uid is on top of the undo stack, the lock session is
        // completed, and the handler has let go of its current drawable.
        assertEquals(uid, handler.undoStack.peek());
        assertTrue(session.completed);
        assertNull(handler.currentDrawable);

        // The session's next tick sends what the stroke queued, in one batch.
        session.createDeferred();
        // calls has a single entry, so no command went out on its own ahead of the batch.
        assertEquals(List.of("updateBatchState"), calls);
        assertEquals("token-1", callArgs.get(0)[0]);
        @SuppressWarnings("unchecked")
        List<GssStateCommand> commands = (List<GssStateCommand>) callArgs.get(0)[1];
        assertEquals(3, commands.size());
        assertEquals("telestration/curves/" + uid, commands.get(0).getPath());
        assertEquals(StateOperation.CREATE, commands.get(0).getStateOperation());
        List<?> create = (List<?>) commands.get(0).getParameters();
        // The create carries the first two points, from the down and the first move, followed by
        // the color.
        assertPoints(new double[]{0.25, 0.5, 0.5, 0.5}, create.get(0));
        assertEquals(ColorOption.BLUE.colorValue, create.get(1));
        for (int i = 1; i < 3; i++) {
            assertEquals("telestration/curves/" + uid + "/points", commands.get(i).getPath());
            assertEquals(StateOperation.APPEND, commands.get(i).getStateOperation());
        }
        // Each later point is its own APPEND: (0.5,0.75) from the second move and (0.75,0.75) from
        // the lift.
        assertPoints(new double[]{0.5, 0.75}, ((List<?>) commands.get(1).getParameters()).get(0));
        assertPoints(new double[]{0.75, 0.75}, ((List<?>) commands.get(2).getParameters()).get(0));
    }

    @Test
    public void arrowQueuesItsCreateAndOnlyItsNewestEnd() {
        TelestrationTouchHandler handler = new TelestrationTouchHandler();
        handler.setToolAndColor(TelestrationTool.ARROW, ColorOption.RED);
        BaseLockSession session = new BaseLockSession(manager);

        String uid = drawStroke(handler, session, 0);

        TelestrationDrawableArrow arrow = TelestrationManager.getInstance().getTelestrationModel().getArrow(uid);
        assertEquals(0.25f, arrow.getStartPosition().x, 1e-4);
        assertEquals(0.5f, arrow.getStartPosition().y, 1e-4);
        assertEquals(0.75f, arrow.getEndPosition().x, 1e-4);
        assertEquals(0.75f, arrow.getEndPosition().y, 1e-4);

        // Each new end replaces the one still queued, so the session sends the create and the last end.
        List<GssStateCommand> commands = session.getCommands();
        // The second move set the end to (0.5,0.75) and the lift set it to (0.75,0.75), and only
        // the latter is still queued beside the create.
        assertEquals(2, commands.size());
        assertEquals("telestration/arrows/" + uid, commands.get(0).getPath());
        assertEquals(StateOperation.CREATE, commands.get(0).getStateOperation());
        assertEquals("telestration/arrows/" + uid + "/end", commands.get(1).getPath());
        // The end is sent as an Object[] of two Doubles, whereas curve points are lists.
        Object[] end = (Object[]) ((List<?>) commands.get(1).getParameters()).get(0);
        assertEquals(0.75, (Double) end[0], 1e-4);
        assertEquals(0.75, (Double) end[1], 1e-4);
    }

    @Test
    public void strokesUndoneOrClearedOnTheServerLeaveTheModelAndAnotherParticipantsStrokeArrives() throws Throwable {
        Properties settings = new Properties();
        settings.setProperty("api_keys", "test-key");
        StubServers servers = new StubServers(settings, null);
        ConnectionConfiguration server = new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", "test-key");
        GssClient bob = new GssClient(server);
        try {
            // The call layer joins over a connection to the stand-in; the second participant is a plain client.
            servers.gss.admit("code-ann", "call-1", "1", "Ann");
            servers.gss.admit("code-bob", "call-1", "2", "Bob");
            GssClient ann = new GssClient(server);
            ann.setGssClientDelegate(manager);
            // The manager now talks to a real client whose delegate is the manager itself, so
            // server events reach the local model.
            manager.gssClient = ann;
            manager.setContext(RuntimeEnvironment.getApplication());
            // As the account client's start leaves it: the call's network report is queued there on leaving.
            HLClient.INSTANCE.getHlGaldrClient().setContext(RuntimeEnvironment.getApplication());
            // Cleared so that the local participant id comes from the join rather than from
            // setUp's helper-1.
            manager.setLocalParticipantId(null);
            List<String> ready = new ArrayList<>();
            // setSessionData starts the join. The listener proxy records onCallReady's first
            // argument, and the test waits until it has one.
            manager.setSessionData(new HLCall.Builder().sessionId("call-1").sessionToken("code-ann")
                    .gssUrl("gss://127.0.0.1:" + servers.gss.getPort())
                    .localUserDisplayName("Ann").build(),
                    (CallEventListener) Proxy.newProxyInstance(CallEventListener.class.getClassLoader(),
                            new Class<?>[]{CallEventListener.class}, (proxy, method, args) -> {
                                if (method.getName().equals("onCallReady")) {
                                    ready.add((String) args[0]);
                                }
                                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                            }));
            waitFor(() -> !ready.isEmpty());
            // The second client's delegate answers true to every boolean callback and null to
            // everything else.
            bob.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(GssClientDelegate.class.getClassLoader(),
                    new Class<?>[]{GssClientDelegate.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null));
            Access bobAccess = (Access) await(bob.authenticate("gss://127.0.0.1", "code-bob", ""));
            HashMap<String, Object> params = new HashMap<>();
            params.put("ar_capable", false);
            GssSessionJoinResponse bobJoin = (GssSessionJoinResponse) await(bob.join(bobAccess.getToken(), "call-1",
                    new Integer[]{10, 11, 12, 13, 14, 15}, "Bob", params, "", "", "", "android"));

            // The other participant's stroke reaches the local model under its id.
            List<List<Double>> bobPoints = List.of(List.of(0.1, 0.2), List.of(0.3, 0.4));
            // The second client creates curve bob-1 with two points already in annotation space.
            await(bob.updateBatchState(bobAccess.getToken(), List.of(TelestrationCommandGenerator.INSTANCE.createTelestration(
                    TelestrationType.CURVES, "bob-1", bobPoints, "#00FF00"))));
            TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
            waitFor(() -> model.getCurve("bob-1") != null);
            TelestrationDrawableCurve bobCurve = model.getCurve("bob-1");
            // The owner is the participant id the server gave the second client when it joined.
            assertEquals(bobJoin.getId(), bobCurve.getOwner());
            assertEquals("#00FF00", bobCurve.getHexColor());
            assertEquals(0.3f, bobCurve.getPoints().get(1).x, 1e-4);

            // Two local strokes go to the server; its undo takes back the last one only.
            TouchGestureHandler router = new TouchGestureHandler(RuntimeEnvironment.getApplication());
            TelestrationTouchHandler handler = router.touchState;
            BaseLockSession firstSession = new BaseLockSession(manager);
            String first = drawStroke(handler, firstSession, 0);
            // Awaiting each session's send means both strokes are on the server, in order, before
            // the undo.
            await(firstSession.createDeferred());
            BaseLockSession secondSession = new BaseLockSession(manager);
            // dx 100 shifts the second stroke 100 px to the right, so its points differ from the
            // first stroke's.
            String second = drawStroke(handler, secondSession, 100);
            await(secondSession.createDeferred());
            // Three curves: the remote one and the two local strokes.
            assertEquals(3, model.getCurves().size());
            // The undo is sent to the server, and the model is polled with waitFor because the
            // removal arrives asynchronously.
            await(manager.telestrationUndo());
            waitFor(() -> model.getCurve(second) == null);
            // The first stroke stays, owned by the id the manager got from its join.
            assertEquals(manager.getLocalParticipant().getParticipantId(), model.getCurve(first).getOwner());
            assertEquals(2, model.getCurves().size());

            // Clear all, asked for by the other participant, empties the local model.
            await(bob.telestrationClearAll(bobAccess.getToken()));
            waitFor(() -> model.getCurves().isEmpty());
        } finally {
            // Cleanup stops the second client, leaves the call if the manager is still active,
            // drops its context and closes the servers, so the singleton starts the next test
            // idle.
            bob.stop();
            if (manager.isActive()) {
                manager.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
            }
            manager.setContext(null);
            servers.close();
        }
    }

    @Test
    public void clearAllForgetsTheUndoHistory() {
        // clearAll runs with setUp's recording proxy as the manager's client, so anything it sends
        // through that client is logged rather than sent.
        TouchGestureHandler router = new TouchGestureHandler(RuntimeEnvironment.getApplication());
        TelestrationTouchHandler handler = router.touchState;
        drawStroke(handler, new BaseLockSession(manager), 0);
        assertEquals(1, handler.undoStack.size());

        ClearedListener listener = new ClearedListener();
        EventBus.getDefault().register(listener);
        try {
            // The listener is registered only around clearAll, so it counts only events posted
            // during that call.
            router.clearAll();
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertTrue(TelestrationManager.getInstance().getTelestrationModel().getCurves().isEmpty());
        assertTrue(handler.undoStack.isEmpty());
        // Any positive count passes, so the event may be posted more than once.
        assertTrue(listener.cleared > 0);
    }

    /**
     * Counts each TelestrationClearedEvent delivered while it is registered on EventBus; its
     * subscriber method is public so EventBus can call it.
     */
    public static class ClearedListener {
        public int cleared;

        @Subscribe
        public void onCleared(TelestrationClearedEvent event) {
            cleared++;
        }
    }
}
