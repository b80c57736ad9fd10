/*
 * Intercepts camera2 open and capture calls through AspectJ around advice, decides per call
 * whether the camera policy applies to the calling code, records request and block events, and for
 * blocked opens substitutes a callback that reports the camera as disabled. Every advice calls
 * _determineIfAccessShouldBeBlocked, which reads the "Camera" entry of the global configuration
 * and finds the caller through CallStackInspector on the current thread's trace. Open advice then
 * proceeds with the caller's callback or a wrapper; capture advice proceeds with the original
 * arguments whatever the decision. One instance is created in the static initializer and returned
 * by aspectOf.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Log;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.model.EventContext;
import com.datatheorem.mobileprotect.model.SdkEvent;

import hooks.CallStackInspector;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class MobileProtectCamera {

    /*
     * Event types
     */
    private static final String SENSITIVE_API_REQUESTED = "SENSITIVE_API_REQUESTED";
    /**
     * Logged only after SENSITIVE_API_REQUESTED, and only when the camera entry is enabled.
     */
    private static final String SENSITIVE_API_BLOCKED = "SENSITIVE_API_BLOCKED";

    /**
     * Package-private; the single instance is created by ajc$postClinit during class
     * initialization.
     */
    MobileProtectCamera() {
    }

    /*
     * Helpers
     */

    private boolean _determineIfAccessShouldBeBlocked() {
        // While the host application is null, no event is logged and every call proceeds
        // unblocked.
        if (MobileProtect._hostApplication == null) {
            return false;
        }

        // A missing "Camera" entry turns the check off entirely; a present but disabled entry
        // still logs requests without blocking.
        IndividualConfig checkConfig = MobileProtect._config.getIndividualConfigMap().get("Camera");
        if (checkConfig == null) {
            writeDebugLog("MP_ANDROID", getClass().toString() + " not enabled");
            return false;
        }

        // The invoker is the first frame outside the inspector's prefix list, or "N/A" when none
        // is found. isFromSdk is true when that name does not contain the host package name, e.g.
        // package a.b with invoker x.y.Z gives true.
        String invokingClassName = CallStackInspector.getInvokingClassName(
                Thread.currentThread().getStackTrace(),
                "");
        boolean isFromSdk = !invokingClassName.contains(MobileProtect._hostApplication.getPackageName());

        // Exceptions are checked before any event is logged, so an exempt caller produces no
        // events and is never blocked.
        for (String exception : checkConfig.getExceptionList()) {
            // The test is whether the invoker name contains the exception entry. For example, the
            // entry "a.b" exempts an invoker named "a.b.C".
            if (invokingClassName.contains(exception)) {
                return false;
            }
        }

        // The same map backs both event contexts, so the blocked event carries the same
        // is_from_sdk and sensitive_api_name values as the request event.
        HashMap<String, String> eventData = new HashMap<>();
        eventData.put("is_from_sdk", String.valueOf(isFromSdk));
        eventData.put("sensitive_api_name", "CAMERA");
        SdkEvent.logNewEvent(
                SENSITIVE_API_REQUESTED,
                new EventContext(eventData),
                MobileProtect._hostApplication);
        // Blocking depends only on the entry's enabled flag, not on isFromSdk, so calls from the
        // host app's own classes are blocked too unless an exception entry covers them.
        if (checkConfig.isEnabled()) {
            SdkEvent.logNewEvent(
                    SENSITIVE_API_BLOCKED,
                    new EventContext(eventData),
                    MobileProtect._hostApplication);
            return true;
        }

        return false;
    }

    /**
     * With a wildcard name and no declaring type, this matches any call to a void method whose
     * name starts with openCamera and takes a String, a StateCallback and a Handler, not only
     * CameraManager's.
     */
    @Pointcut(
            value =
                    "(call(void openCamera*(java.lang.String, android.hardware.camera2.CameraDevice$StateCallback, android.os.Handler)) "
                            + "&& args(cameraId, callback, handler))",
            argNames = "cameraId,callback,handler")
    void openCamera1(String cameraId, CameraDevice.StateCallback callback, Handler handler) {
    }

    @Around(
            value = "openCamera1(cameraId, callback, handler)",
            argNames = "cameraId,callback,handler,aroundClosure")
    public void aroundOpenCamera1(
            String cameraId, CameraDevice.StateCallback callback, Handler handler, ProceedingJoinPoint aroundClosure) {
        try {
            // When blocked, the open still goes ahead, but with a wrapper callback: a successful
            // open reaches the caller as onError with ERROR_CAMERA_DISABLED, so the caller never
            // receives onOpened, while disconnects and real errors pass through unchanged.
            if (_determineIfAccessShouldBeBlocked()) {
                CameraDevice.StateCallback wrappedCallback = new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        callback.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DISABLED);
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        callback.onDisconnected(camera);
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        writeDebugLog("MP_ANDROID", "forwarding real camera error");
                        callback.onError(camera, error);
                    }
                };
                proceedOpenCamera1(cameraId, wrappedCallback, handler, aroundClosure);
            } else {
                // call original method
                proceedOpenCamera1(cameraId, callback, handler, aroundClosure);
            }
        } catch (Throwable thrown) {
            // rethrow lets checked throwables from proceed escape a method that declares none; the
            // throw keyword satisfies the compiler, since rethrow never returns normally.
            throw rethrow(thrown);
        }
    }

    static void proceedOpenCamera1(String cameraId,
                                   CameraDevice.StateCallback callback,
                                   Handler handler,
                                   ProceedingJoinPoint aroundClosure) throws Throwable {
        // The array supplies the join point's arguments in the matched call's own order, so
        // passing the wrapper here replaces the caller's callback for the real open.
        aroundClosure.proceed(new Object[]{cameraId, callback, handler});
    }


    /**
     * Unlike openCamera1, this names CameraManager and the Executor-based overload exactly.
     */
    @Pointcut(
            value =
                    "(call(void android.hardware.camera2.CameraManager.openCamera(java.lang.String, java.util.concurrent.Executor, android.hardware.camera2.CameraDevice$StateCallback)) "
                            + "&& args(cameraId, executor, callback))",
            argNames = "cameraId,executor,callback")
    void openCamera2(String cameraId, Executor executor, CameraDevice.StateCallback callback) {
    }

    @Around(
            value = "openCamera2(cameraId, executor, callback)",
            argNames = "cameraId,executor,callback,aroundClosure")
    public void aroundOpenCamera2(
            String cameraId, Executor executor, CameraDevice.StateCallback callback, ProceedingJoinPoint aroundClosure) {
        try {
            // Same substitution as aroundOpenCamera1, except that forwarding a real error logs
            // nothing.
            if (_determineIfAccessShouldBeBlocked()) {
                CameraDevice.StateCallback wrappedCallback = new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        callback.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DISABLED);
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        callback.onDisconnected(camera);
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        callback.onError(camera, error);

                    }
                };
                proceedOpenCamera2(cameraId, executor, wrappedCallback, aroundClosure);
            } else {
                // call original method
                proceedOpenCamera2(cameraId, executor, callback, aroundClosure);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static void proceedOpenCamera2(String cameraId,
                                   Executor executor,
                                   CameraDevice.StateCallback callback,
                                   ProceedingJoinPoint aroundClosure) throws Throwable {
        aroundClosure.proceed(new Object[]{cameraId, executor, callback});
    }


    @Pointcut(
            value =
                    "(call(int android.hardware.camera2.CameraCaptureSession.capture(android.hardware.camera2.CaptureRequest, android.hardware.camera2.CameraCaptureSession$CaptureCallback, android.os.Handler)) "
                            + "&& args(request, callback, handler))",
            argNames = "request,callback,handler")
    void cameraCaptureSessionCapture(
            CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
    }

    @Around(
            value = "cameraCaptureSessionCapture(request, callback, handler)",
            argNames = "request,callback,handler,aroundClosure")
    public int aroundCameraCaptureSessionCapture(
            CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback,
            Handler handler,
            ProceedingJoinPoint aroundClosure) {
        try {
            // The decision result is discarded: events are still logged, the blocked event too
            // when the entry is enabled, but the capture always proceeds with the original
            // arguments.
            _determineIfAccessShouldBeBlocked();
            return proceedCameraCaptureSessionCapture(request, callback, handler, aroundClosure);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int proceedCameraCaptureSessionCapture(CaptureRequest request,
                                                  CameraCaptureSession.CaptureCallback callback,
                                                  Handler handler,
                                                  ProceedingJoinPoint aroundClosure) throws Throwable {
        // proceed returns the real capture's result boxed; Conversions.intValue unboxes it to the
        // int the caller expects.
        return Conversions.intValue(aroundClosure.proceed(new Object[]{request, callback, handler}));
    }

    @Pointcut(
            value =
                    "(call(int android.hardware.camera2.CameraCaptureSession.captureBurst(java.util.List<android.hardware.camera2.CaptureRequest>, android.hardware.camera2.CameraCaptureSession$CaptureCallback, android.os.Handler)) "
                            + "&& args(requests, listener, handler))",
            argNames = "requests,listener,handler")
    void pc_captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback listener, Handler handler) {
    }

    @Around(
            value = "pc_captureBurst(requests, listener, handler)",
            argNames = "requests,listener,handler,aroundClosure")
    public int aroundCaptureBurst(
            List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback listener,
            Handler handler,
            ProceedingJoinPoint aroundClosure) {
        try {
            // As with single captures, only events are recorded and the burst proceeds unchanged.
            _determineIfAccessShouldBeBlocked();
            return proceedCaptureBurst(requests, listener, handler, aroundClosure);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int proceedCaptureBurst(List requests,
                                   CameraCaptureSession.CaptureCallback listener,
                                   Handler handler, ProceedingJoinPoint aroundClosure) throws Throwable {
        return Conversions.intValue(aroundClosure.proceed(new Object[]{requests, listener, handler}));
    }


    @Pointcut(
            value =
                    "(call(int android.hardware.camera2.CameraCaptureSession.captureBurstRequests(java.util.List<android.hardware.camera2.CaptureRequest>, java.util.concurrent.Executor, android.hardware.camera2.CameraCaptureSession$CaptureCallback)) "
                            + "&& args(requests, executor, listener))",
            argNames = "requests,executor,listener")
    void pc_captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback listener) {
    }

    @Around(
            value = "pc_captureBurstRequests(requests, executor, listener)",
            argNames = "requests,executor,listener,aroundClosure")
    public int aroundCaptureBurstRequests(
            List<CaptureRequest> requests,
            Executor executor,
            CameraCaptureSession.CaptureCallback listener,
            ProceedingJoinPoint aroundClosure) {
        try {
            // Events only; the burst request proceeds unchanged.
            _determineIfAccessShouldBeBlocked();
            return proceedCaptureBurstRequests(requests, executor, listener, aroundClosure);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int proceedCaptureBurstRequests(List requests,
                                           Executor executor,
                                           CameraCaptureSession.CaptureCallback listener,
                                           ProceedingJoinPoint aroundClosure) throws Throwable {
        // Same unboxing as proceedCameraCaptureSessionCapture.
        return Conversions.intValue(aroundClosure.proceed(new Object[]{requests, executor, listener}));
    }


    @Pointcut(
            value =
                    "(call(int android.hardware.camera2.CameraCaptureSession.captureSingleRequest(android.hardware.camera2.CaptureRequest, java.util.concurrent.Executor, android.hardware.camera2.CameraCaptureSession$CaptureCallback)) "
                            + "&& args(request, executor, listener))",
            argNames = "request,executor,listener")
    void pc_captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback listener) {
    }

    @Around(
            value = "pc_captureSingleRequest(request, executor, listener)",
            argNames = "request,executor,listener,aroundClosure")
    public int aroundCaptureSingleRequest(
            CaptureRequest request,
            Executor executor,
            CameraCaptureSession.CaptureCallback listener,
            ProceedingJoinPoint aroundClosure) {
        try {
            // Events only; the single request proceeds unchanged.
            _determineIfAccessShouldBeBlocked();
            return proceedCaptureSingleRequest(request, executor, listener, aroundClosure);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int proceedCaptureSingleRequest(CaptureRequest request,
                                           Executor executor,
                                           CameraCaptureSession.CaptureCallback listener,
                                           ProceedingJoinPoint aroundClosure) throws Throwable {
        return Conversions.intValue(aroundClosure.proceed(new Object[]{request, executor, listener}));
    }

    // The logging aspect appends "MP_ANDROID" to the tag before logging
    private static int writeDebugLog(String tag, String msg) {
        return Log.d(tag + "MP_ANDROID", msg);
    }

    // Rethrows a checked throwable from the proceed calls without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the unchecked cast compiles and
        // the original throwable, checked or not, is thrown as is; the declared return value is
        // never produced.
        throw (T) thrown;
    }

    /**
     * ---------------
     * ASPECTJ BOILERPLATE
     * ---------------
     */

    public static MobileProtectCamera ajc$perSingletonInstance = null;

    /**
     * Returns the instance made during class initialization; if making it threw, the stored cause
     * is attached to the NoAspectBoundException.
     */
    public static MobileProtectCamera aspectOf() {
        MobileProtectCamera mobileProtectCamera = ajc$perSingletonInstance;
        if (mobileProtectCamera != null) {
            return mobileProtectCamera;
        }
        throw new NoAspectBoundException(
                "MobileProtectCamera",
                ajc$initFailureCause);
    }

    /**
     * True once the static initializer has created the instance.
     */
    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectCamera();
    }

    /**
     * Set only when the static initializer's construction throws; stays null otherwise.
     */
    private static Throwable ajc$initFailureCause;

    static {
        // Construction failures are caught rather than propagated, so class loading succeeds and
        // aspectOf reports the cause later.
        try {
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

}
