/*
 * Tests the HUD camera against an in-process HudService bound through Robolectric's package
 * manager and bind shadows. It covers connecting, the launch and install fallbacks, frame
 * delivery, throttling, freezing and screen mirroring. The service's static cameraSource supplies
 * the JPEG bytes the camera receives, or null for none, and the timing tests call the connection
 * callback's onJpeg directly instead. Frames pass from the main looper to the connection's decode
 * thread and back, so deliver runs those loopers in turn, and Recorder keeps whatever reaches the
 * HLCameraCallback.
 */
package hl.zebracamera.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.helplightning.camera.CallProfile;
import com.helplightning.camera.FrozenState;
import com.helplightning.camera.HLCameraCallback;
import com.helplightning.camera.HLCameraInterface;
import com.helplightning.camera.HLCameraSetup;
import com.renvevex.lime.zebracamera.HLZebraCamera;
import com.six15.hudservice.ByteFrame;
import com.six15.hudservice.HudService;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives real Bitmap pixels and real JPEG encoding and decoding, which the
 * color and size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudCameraTest {
    private Application app;
    private AppCompatActivity activity;
    private HudService hud;
    private HLZebraCamera camera;
    private final Recorder recorder = new Recorder();

    /** Frames and external-camera events that the HUD camera reports to its owner. */
    static class Recorder implements HLCameraCallback {
        /**
         * These lists tolerate writes from the decode thread while the test thread reads them.
         */
        final List<int[]> frames = new CopyOnWriteArrayList<>();
        final List<Integer> connected = new CopyOnWriteArrayList<>();
        final List<Object> frozen = new CopyOnWriteArrayList<>();

        @Override public void onFrameCaptured(byte[] data, int width, int height, int rotation, int cameraId) {
            // Keeps the width, the height and the first data byte as an unsigned value; in NV21
            // that byte is the luma of the top-left pixel.
            frames.add(new int[] {width, height, data[0] & 0xff});
        }
        @Override public void onExternalCameraConnected(int cameraId) { connected.add(cameraId); }
        @Override public void onCameraOpened(int cameraId) {}
        @Override public void onCameraOpenError(int cameraId) {}
        @Override public void onCameraReleased() {}
        @Override public void onExternalCameraDisconnected(int cameraId) {}
        /**
         * Frozen images and freeze-state changes share one list, so the order in which they arrive
         * can be checked.
         */
        @Override public void onFrozenImageCaptured(byte[] image, int rotation, boolean untilViewed) { frozen.add(image); }
        @Override public void onCameraFreezeStateChanged(FrozenState state) { frozen.add(state); }
        @Override public void onHighResPictureCaptured(byte[] data, int rotation) {}
        @Override public void onHighResPictureCaptureError() {}
        @Override public boolean isThisCameraActive(HLCameraInterface c) { return false; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
    }

    @After
    public void tearDown() {
        // cameraSource is static and outlives each test, so it is reset here.
        HudService.cameraSource = null;
        if (camera != null) {
            camera.releaseCamera();
            camera.shutdown();
            // Cancelling the timer and quitting the connection's thread keeps background work from
            // reaching later tests.
            if (camera.timer != null) camera.timer.cancel();
            camera.zebraConnection.thread.quit();
        }
    }

    private void installHudService() throws Exception {
        hud = Robolectric.setupService(HudService.class);
        ComponentName name = new ComponentName("com.six15.hudservice", HudService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.six15.hudservice.SERVICE"));
        // Binding to the component returns this service's own binder, so the camera talks to the
        // instance held in hud.
        shadowOf(app).setComponentNameAndServiceForBindService(name, hud.onBind(null));
    }

    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 keeps the solid color close to its source value after compression.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Runs the main looper, the decode thread, then the main looper again for the display task. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(camera.zebraConnection.thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetCameraFramesReachTheCallbackAsNv21() throws Exception {
        byte[] red = jpeg(64, 48, Color.RED);
        HudService.cameraSource = () -> red;
        installHudService();
        camera = new HLZebraCamera(activity, recorder);
        // The bind completes on the main looper, after which the headset camera is reported as
        // external camera 102.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(102), recorder.connected);

        camera.openCamera(new HLCameraSetup(102, CallProfile.SD));
        // Polls up to 200 times, 10 ms apart, for about two seconds in all, running the loopers
        // between sleeps until the first frame arrives.
        for (int i = 0; i < 200 && recorder.frames.isEmpty(); i++) {
            Thread.sleep(10);
            deliver();
        }
        int[] frame = recorder.frames.get(0);
        assertEquals(64, frame[0]);
        assertEquals(48, frame[1]);
        // Pure red is luma 82 in BT.601 limited range; JPEG moves it a little.
        assertTrue("luma " + frame[2], Math.abs(frame[2] - 82) <= 4);
    }

    @Test
    public void mirrorsLetterboxedJpegToHudOnceConnected() throws Exception {
        HudService.cameraSource = () -> null;
        installHudService();
        camera = new HLZebraCamera(activity, null);
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.RED);

        // Sent before the looper has run, when the bind has not yet finished, so nothing is
        // displayed.
        camera.zebraConnection.sendBitmapToHud(screen);
        assertNull(hud.displayed);

        shadowOf(Looper.getMainLooper()).idle();
        camera.zebraConnection.sendBitmapToHud(screen);
        // The HUD receives JPEG bytes, and decoding them gives the 640x400 frame.
        Bitmap shown = BitmapFactory.decodeByteArray(hud.displayed, 0, hud.displayed.length);
        assertEquals(640, shown.getWidth());
        assertEquals(400, shown.getHeight());
        // 1280x720 scales by 0.5 to 640x360, leaving 20 px bars above and below.
        assertTrue(Color.red(shown.getPixel(320, 8)) < 40);
        assertTrue(Color.red(shown.getPixel(320, 200)) > 215);
        assertTrue(Color.red(shown.getPixel(320, 392)) < 40);
    }

    @Test
    public void serviceThatIsNotInitedIsDropped() throws Exception {
        // Unlike the other service tests, cameraSource stays null here, and the connection is
        // expected to drop the service and report no camera.
        installHudService();
        camera = new HLZebraCamera(activity, recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(camera.zebraConnection.serviceManager.hudService);
        assertNull(camera.zebraConnection.hudService);
        assertFalse(camera.isConnected());
        assertTrue(recorder.connected.isEmpty());
    }

    @Test
    public void withoutServiceTheHudAppIsLaunched() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.six15.st1_connect";
        // Only the app package with a launcher activity exists; no HudService is installed.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName("com.six15.st1_connect", "com.six15.st1_connect.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        camera = new HLZebraCamera(activity, recorder);
        shadowOf(Looper.getMainLooper()).idle();

        // With no service to bind, the camera starts the app's launcher activity.
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutServiceOrAppTheUserIsToldToInstallIt() {
        camera = new HLZebraCamera(activity, recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Six15 ST1 app must be installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void framesCloserThan33msAreDropped() throws Exception {
        HudService.cameraSource = () -> null;
        installHudService();
        camera = new HLZebraCamera(activity, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        // The service's callback is driven directly, so the test sets each frame's arrival time.
        HudConnectionCallback events = camera.zebraConnection.serviceManager.callback;
        ByteFrame frame = new ByteFrame();
        frame.set_byte(jpeg(32, 24, Color.BLUE));

        // Frames arrive at 0, 20 and 40 ms. The 20 ms frame is under the 33 ms gap and is dropped,
        // while the 40 ms frame passes because it is 40 ms after the first, so the gap is counted
        // from the last frame passed on.
        events.onJpeg(frame);
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        events.onJpeg(frame);
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        events.onJpeg(frame);
        deliver();

        assertEquals(2, recorder.frames.size());
    }

    @Test
    public void freezeKeepsTheNextFrameAndDropsTheRest() throws Exception {
        HudService.cameraSource = () -> null;
        installHudService();
        camera = new HLZebraCamera(activity, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        HudConnectionCallback events = camera.zebraConnection.serviceManager.callback;
        ByteFrame frame = new ByteFrame();
        frame.set_byte(jpeg(32, 24, Color.GREEN));

        // The freeze is requested before the first frame, which is then kept as the frozen image
        // rather than passed to onFrameCaptured.
        camera.freeze();
        events.onJpeg(frame);
        deliver();
        // 40 ms is past the 33 ms throttle, so the second frame is not dropped for its timing; it
        // is dropped because the camera is frozen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        events.onJpeg(frame);
        deliver();

        assertEquals(FrozenState.FROZEN, camera.getFrozenState());
        // The FROZEN state is reported before the image, and no second image follows.
        assertEquals(FrozenState.FROZEN, recorder.frozen.get(0));
        assertEquals(2, recorder.frozen.size());
        byte[] image = (byte[]) recorder.frozen.get(1);
        assertEquals(32, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        assertTrue(recorder.frames.isEmpty());
    }
}
