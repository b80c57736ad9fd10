/*
 * Intercepts call sites of MediaStore.setRequireOriginal and, for URIs under the external images
 * collection, can return the caller's URI unchanged instead of running the original-requesting
 * call. The advice reads the host application and the "ExifLocation" entry of the shared
 * MobileProtect config. It skips exempt callers by substring match on the invoking class name and
 * logs SENSITIVE_API_REQUESTED tagged PHOTO_EXIF. Only an enabled entry leads to
 * SENSITIVE_API_BLOCKED and the early return; every other path proceeds with the real call.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.model.EventContext;
import com.datatheorem.mobileprotect.model.SdkEvent;

import hooks.CallStackInspector;

import java.util.HashMap;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public class MobileProtectMediaStore {

  /**
   * Private constants
   */
  private static final String SENSITIVE_API_REQUESTED = "SENSITIVE_API_REQUESTED";
  private static final String SENSITIVE_API_BLOCKED = "SENSITIVE_API_BLOCKED";

  @Pointcut(value =
      "(call(android.net.Uri android.provider.MediaStore.setRequireOriginal(android.net.Uri)) && args(uri))",
      argNames = "uri")
  void setRequireOriginal(Uri uri) {
  }

  @Around(value = "setRequireOriginal(uri)", argNames = "uri,aroundClosure")
  public Uri aroundSetRequireOriginal(Uri uri, ProceedingJoinPoint aroundClosure) {
    try {
      // This is a substring match on the URI's string form. Item URIs under the external images
      // collection match, while other URIs skip all checks and go straight to the real call.
      if (uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
        Context context = MobileProtect._hostApplication;
        if (context == null) {
          return proceedSetRequireOriginal(uri, aroundClosure);
        }

        // A missing entry lets the call run. A present but disabled entry still logs the request
        // event before proceeding.
        IndividualConfig checkConfig = MobileProtect._config.getIndividualConfigMap().get("ExifLocation");

        if (checkConfig == null) {
          // Evaluating MobileProtectLogging.aspectOf() here requires that aspect to be bound,
          // although the value is ignored.
          logDebugAdvice(this, "MP_ANDROID", "exif not enabled", MobileProtectLogging.aspectOf(), "MP_ANDROID",
              "exif not enabled", null);
          return proceedSetRequireOriginal(uri, aroundClosure);
        }

        final String invokingClassName = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(),"");

        // Computed before the exemption loop but only reported in the event context.
        boolean isFromSdk = !invokingClassName.contains(MobileProtect._hostApplication.getPackageName());

        // skip any checks if the caller is in the exception list
        for (String exception: checkConfig.getExceptionList()) {
          // A caller is exempt when its class name contains any configured entry. Exempt calls
          // get the original without an event.
          if (invokingClassName.contains(exception)) {
            return proceedSetRequireOriginal(uri, aroundClosure);
          }
        }

        HashMap<String, String> ctx = new HashMap<>();
        ctx.put("is_from_sdk", String.valueOf(isFromSdk));
        ctx.put("sensitive_api_name", "PHOTO_EXIF");

        SdkEvent.logNewEvent(SENSITIVE_API_REQUESTED, new EventContext(ctx), context);

        if (checkConfig.isEnabled()) {
          // the original URI is not requested, so the location metadata stays redacted
          SdkEvent.logNewEvent(SENSITIVE_API_BLOCKED, new EventContext(ctx), context);
          // Returning the input means setRequireOriginal never runs for this call, and the caller
          // gets no exception.
          return uri;
        }
      }

      // Reached for non-image URIs and for requests whose entry exists but is not enabled.
      return proceedSetRequireOriginal(uri, aroundClosure);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  static Uri proceedSetRequireOriginal(Uri uri, ProceedingJoinPoint aroundClosure) throws Throwable {
    // The cast assumes proceed hands back the Uri produced by setRequireOriginal.
    return (Uri) aroundClosure.proceed(new Object[]{uri});
  }

  /**
   * Throws NoAspectBoundException with the stored cause if the static initialiser failed.
   */
  public static MobileProtectMediaStore aspectOf() {
    if (perSingletonInstance == null) {
      throw new NoAspectBoundException("MobileProtectMediaStore", initFailureCause);
    }
    return perSingletonInstance;
  }

  public static boolean hasAspect() {
    return perSingletonInstance != null;
  }

  private static final int logDebugBody(MobileProtectMediaStore aspect, String tag, String msg) {
    return Log.d(tag, msg);
  }

  // Debug log with the logging aspect's tag suffix applied
  private static final int logDebugAdvice(MobileProtectMediaStore aspect, String tag, String msg,
                                          MobileProtectLogging loggingAspect, String adviceTag, final String adviceMessage,
                                          AroundClosure aroundClosure) {
    return MobileProtectMediaStore.logDebugBody(aspect, new StringBuilder(String.valueOf(adviceTag)).append("MP_ANDROID").toString(), adviceMessage);
  }

  public static MobileProtectMediaStore perSingletonInstance;
  private static Throwable initFailureCause;

  private static void initSingleton() {
    perSingletonInstance = new MobileProtectMediaStore();
  }

  static {
    // A construction failure is stored for aspectOf instead of failing class loading.
    try {
      initSingleton();
    } catch (Throwable t) {
      initFailureCause = t;
    }
  }

  MobileProtectMediaStore() {
  }

  /**
   * Lets the advice rethrow checked Throwables from proceed unchanged without declaring them.
   */
  private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
