/*
 * Drives GuardedCalls' camera methods under Robolectric with one registered camera and checks what
 * the Camera check does. When the check is enabled, each open logs a request then a block, and the
 * callback gets onError with ERROR_CAMERA_DISABLED instead of onOpened. When it is disabled, only
 * the request is logged and the camera opens. Capture calls are checked through a fake session
 * whose fixed return values show whether its methods were reached.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class CameraGuardTest extends HostAppTest {

    /**
     * Expected event lines for the CAMERA api from host-app code. Every camera call here logs
     * REQUESTED first, and BLOCKED only when the check blocks.
     */
    private static final String REQUESTED = event("SENSITIVE_API_REQUESTED", "is_from_sdk=false, sensitive_api_name=CAMERA");
    private static final String BLOCKED = event("SENSITIVE_API_BLOCKED", "is_from_sdk=false, sensitive_api_name=CAMERA");

    /**
     * Filled by the state callback in delivery order, so a test can compare the whole sequence at
     * once.
     */
    private final List<String> callbacks = new ArrayList<>();
    private final CameraDevice.StateCallback callback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            callbacks.add("opened");
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            callbacks.add("disconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            callbacks.add("error " + error);
        }
    };

    @Before
    public void addCamera() {
        // Registers camera "0", the id both open calls use, with default characteristics.
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /**
     * Opens through the Handler form and then the Executor form. The inline executor runs its
     * callback at once, but the Handler's callback is queued on the main looper, so idle() must
     * run before the callbacks are checked.
     */
    private void openCameraBothWays() throws Exception {
        calls.useCamera("0", callback, new Handler(Looper.getMainLooper()));
        calls.useCamera("0", Runnable::run, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enabledCheckTurnsOpenedIntoCameraDisabled() throws Exception {
        openCameraBothWays();
        // Both callbacks report the disabled error. Meanwhile the events show one REQUESTED and
        // BLOCKED pair per open, in call order.
        String disabled = "error " + CameraDevice.StateCallback.ERROR_CAMERA_DISABLED;
        assertEquals(List.of(disabled, disabled), callbacks);
        assertEquals(List.of(REQUESTED, BLOCKED, REQUESTED, BLOCKED), events());
    }

    @Test
    public void disabledCheckOpensTheCameraAndLogsTheRequest() throws Exception {
        // Replaces the enabled entry with a disabled one that has no exceptions. This affects only
        // this test, since the app and its config are built again for each test.
        configure("Camera", false);
        openCameraBothWays();
        assertEquals(List.of("opened", "opened"), callbacks);
        assertEquals(List.of(REQUESTED, REQUESTED), events());
    }

    @Test
    public void capturesGoThroughWithTheirSequenceIds() throws Exception {
        // Null request and callbacks are accepted because the fake ignores them. Ids 1 to 4 show
        // each capture reached the session in order, even though each call still logs a REQUESTED
        // and BLOCKED pair.
        int[] sequenceIds = calls.captureAll(new FakeCaptureSession(), null, Runnable::run, null);
        assertArrayEquals(new int[] {1, 2, 3, 4}, sequenceIds);
        assertEquals(List.of(REQUESTED, BLOCKED, REQUESTED, BLOCKED, REQUESTED, BLOCKED, REQUESTED, BLOCKED), events());
    }

    /** A capture session that answers each capture call with its own sequence id. */
    private static class FakeCaptureSession extends CameraCaptureSession {
        @Override
        public int capture(CaptureRequest request, CaptureCallback listener, Handler handler) {
            return 1;
        }

        @Override
        public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
            return 2;
        }

        @Override
        public int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback listener) {
            return 3;
        }

        @Override
        public int captureSingleRequest(CaptureRequest request, Executor executor, CaptureCallback listener) {
            return 4;
        }

        /**
         * The remaining overrides exist only to make the abstract session concrete: no-op bodies,
         * or answers of null, zero or false.
         */
        @Override
        public CameraDevice getDevice() {
            return null;
        }

        @Override
        public void prepare(Surface surface) {
        }

        @Override
        public void prepare(int maxCount, Surface surface) {
        }

        @Override
        public void tearDown(Surface surface) {
        }

        @Override
        public void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs) {
        }

        @Override
        public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener, Handler handler) {
            return 0;
        }

        @Override
        public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
            return 0;
        }

        @Override
        public void stopRepeating() {
        }

        @Override
        public void abortCaptures() {
        }

        @Override
        public boolean isReprocessable() {
            return false;
        }

        @Override
        public Surface getInputSurface() {
            return null;
        }

        @Override
        public void close() {
        }
    }
}
