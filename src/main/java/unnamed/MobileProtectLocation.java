/*
 * Intercepts calls to LocationManager.requestLocationUpdates at their call sites and can swap the
 * requested provider before the real call runs. Each of the four around advices handles one
 * overload: it passes its provider through _evaluate_location_access_provider, then proceeds with
 * the original arguments in their original order, using the returned provider. The evaluation
 * reads the host application and the "DeviceLocation" entry of the shared MobileProtect config. It
 * then finds the invoking class, skips exempt callers, logs SDK events and returns either the
 * input or the network provider. One instance is built in the static initialiser and handed out by
 * aspectOf.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.util.Log;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.model.EventContext;
import com.datatheorem.mobileprotect.model.SdkEvent;

import hooks.CallStackInspector;

import java.util.HashMap;
import java.util.concurrent.Executor;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * <pre>
 * AspectJ aspect definition
 * AspectJ adds capabilities to JVM language to manipulate the bytecode of the original source file
 * by intercepting commands of LocationManager.requestLocationUpdates() and
 * performing _evaluate_location_access_provider()
 *
 * Rules of location access:
 * 1. location is not enabled
 * 		no event sent, provider unchanged
 * 2. location is enabled
 * 2.1 LOCATION_REQUESTED event sent
 * 2.2 location is requesting "passive" or "gps"
 *		PRECISE_LOCATION_REQUESTED sent
 * 2.3 downgrade is enabled
 * 		PRECISE_LOCATION_DOWNGRADED sent, "network" provider used
 * </pre>
 */
@Aspect
public class MobileProtectLocation {

  /**
   * Private constants
   */
  private static final String LOCATION_REQUESTED = "LOCATION_REQUESTED";
  private static final String PRECISE_LOCATION_REQUESTED = "PRECISE_LOCATION_REQUESTED";
  private static final String PRECISE_LOCATION_DOWNGRADED = "PRECISE_LOCATION_DOWNGRADED";

  /**
   * Returns the provider the intercepted call should use. Example: a non-exempt caller asks for
   * "gps" and the entry is enabled; it logs LOCATION_REQUESTED, PRECISE_LOCATION_REQUESTED and
   * PRECISE_LOCATION_DOWNGRADED, then gets "network". Asking for "network" logs only
   * LOCATION_REQUESTED and keeps it.
   */
  String _evaluate_location_access_provider(String locationProvider) {
    // Without a host application no event can be logged, so the request passes through untouched.
    Context context = MobileProtect._hostApplication;
    if (context == null) {
      return locationProvider;
    }

    // A missing "DeviceLocation" entry switches the feature off. An entry that exists but is not
    // enabled still reports events and only skips the downgrade.
    IndividualConfig checkConfig = MobileProtect._config.getIndividualConfigMap().get("DeviceLocation");

    if (checkConfig == null) {
      // MobileProtectLogging.aspectOf() is evaluated as an argument, so this path needs the
      // logging aspect bound even though logDebugAdvice ignores that value.
      logDebugAdvice(this, "MP_ANDROID", "location not enabled", MobileProtectLogging.aspectOf(), "MP_ANDROID",
          "location not enabled", null);
      return locationProvider;
    }

    final String invokingClassName = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(),"");

    // A caller whose class name lacks the host package name counts as coming from the SDK. The
    // flag is only reported in each event's context and does not change which provider is
    // returned.
    boolean isFromSdk = !invokingClassName.contains(MobileProtect._hostApplication.getPackageName());
    HashMap<String, String> ctx = new HashMap<>();
    ctx.put("is_from_sdk", String.valueOf(isFromSdk));

    // skip any checks for Location if it is from exception list
    for (String exception: checkConfig.getExceptionList()) {
      // A caller is exempt when its class name contains any configured entry as a substring.
      // Exempt calls send no event and keep their provider.
      if (invokingClassName.contains(exception)) {
        return locationProvider;
      }
    }

    // Every request that is not exempt reports this event, whatever provider it names.
    SdkEvent.logNewEvent(LOCATION_REQUESTED, new EventContext(ctx), context);

    // Only the passive and GPS providers count as precise. Any other name, such as "network", is
    // returned unchanged after the first event.
    if (locationProvider.equals(LocationManager.PASSIVE_PROVIDER) ||
        locationProvider.equals(LocationManager.GPS_PROVIDER)) {
      SdkEvent.logNewEvent(PRECISE_LOCATION_REQUESTED, new EventContext(ctx), context);

      if (checkConfig.isEnabled()) {
        SdkEvent.logNewEvent(PRECISE_LOCATION_DOWNGRADED, new EventContext(ctx), context);
        // The returned name replaces the provider argument handed to LocationManager by the
        // calling advice.
        return LocationManager.NETWORK_PROVIDER;
      }
    }

    return locationProvider;
  }

  /**
   * Matches call sites of the four-argument overload and binds its arguments by name. The empty
   * body only carries the pointcut.
   */
  @Pointcut(value =
      "(call(void android.location.LocationManager.requestLocationUpdates(java.lang.String, long, float, android.location.LocationListener)) && args(provider,minTimeMs,minDistanceM,listener))",
      argNames = "provider,minTimeMs,minDistanceM,listener")
  void AndroidLocationManagerRequest1(String provider, long minTimeMs, float minDistanceM, LocationListener listener) {
  }

  @Around(value =
      "AndroidLocationManagerRequest1(provider,minTimeMs,minDistanceM,listener)",
      argNames = "provider,minTimeMs,minDistanceM,listener,aroundClosure")
  public void aroundRequest1(String provider, final long minTimeMs, final float minDistanceM,
      LocationListener listener, ProceedingJoinPoint aroundClosure) {
    try {
      provider = _evaluate_location_access_provider(provider);
      // Only the provider is replaced; timing, distance and listener pass through as given.
      proceedRequest1(provider, minTimeMs, minDistanceM, listener, aroundClosure);
    } catch (Throwable t) {
      // rethrow lets any Throwable from proceed, checked or not, escape unwrapped even though this
      // advice declares no exceptions.
      throw rethrow(t);
    }
  }

  static void proceedRequest1(String provider, final long minTimeMs, final float minDistanceM,
      LocationListener listener, ProceedingJoinPoint aroundClosure) throws Throwable {
  	// The array must list arguments in the pointcut's args order. The primitives are boxed for
  	// proceed, and the null result of the void call is discarded.
  	Conversions.voidValue(aroundClosure.proceed(new Object[] {
  		provider, Conversions.longObject(minTimeMs), Conversions.floatObject(minDistanceM), listener}));
  }

  /**
   * Same pattern for the overload that also takes a Looper, which is forwarded as the last
   * argument.
   */
  @Pointcut(value =
      "(call(void android.location.LocationManager.requestLocationUpdates(java.lang.String, long, float, android.location.LocationListener, android.os.Looper)) && args(provider,minTimeMs,minDistanceM,listener,looper))",
      argNames = "provider,minTimeMs,minDistanceM,listener,looper")
  void AndroidLocationManagerRequest2(String provider, long minTimeMs, final float minDistanceM, final LocationListener listener,
	      Looper looper) {
  }

  @Around(value =
      "AndroidLocationManagerRequest2(provider,minTimeMs,minDistanceM,listener,looper)",
      argNames = "provider,minTimeMs,minDistanceM,listener,looper,aroundClosure")
  public void aroundRequest2(String provider, final long minTimeMs, final float minDistanceM,
      LocationListener listener, Looper looper, ProceedingJoinPoint aroundClosure) {
    try {
      provider = _evaluate_location_access_provider(provider);
      proceedRequest2(provider, minTimeMs, minDistanceM, listener, looper, aroundClosure);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  static void proceedRequest2(String provider, final long minTimeMs, final float minDistanceM, LocationListener listener,
	      Looper looper, ProceedingJoinPoint aroundClosure) throws Throwable {
  	Conversions.voidValue(
  			aroundClosure.proceed(new Object[] {
  				provider, Conversions.longObject(minTimeMs), Conversions.floatObject(minDistanceM), listener, looper }));
  }

  /**
   * Here the executor comes before the listener, and the proceed array keeps that order.
   */
  @Pointcut(value =
      "(call(void android.location.LocationManager.requestLocationUpdates(java.lang.String, long, float, java.util.concurrent.Executor, android.location.LocationListener)) && args(provider,minTimeMs,minDistanceM,executor,listener))",
      argNames = "provider,minTimeMs,minDistanceM,executor,listener")
  void AndroidLocationManagerRequest3(String provider, long minTimeMs, float minDistanceM, Executor executor,
	      LocationListener listener) {
  }

  @Around(value =
      "AndroidLocationManagerRequest3(provider,minTimeMs,minDistanceM,executor,listener)",
      argNames = "provider,minTimeMs,minDistanceM,executor,listener,aroundClosure")
  public void aroundRequest3(String provider, final long minTimeMs, final float minDistanceM, Executor executor,
  		LocationListener listener, ProceedingJoinPoint aroundClosure) {
  	try {
  	  provider = _evaluate_location_access_provider(provider);
  	  proceedRequest3(provider, minTimeMs, minDistanceM, executor, listener, aroundClosure);
  	} catch (Throwable t) {
  	  throw rethrow(t);
  	}
  }

  static void proceedRequest3(String provider, final long minTimeMs, final float minDistanceM, Executor executor,
  		LocationListener listener, ProceedingJoinPoint aroundClosure) throws Throwable {
  	Conversions.voidValue(
  			aroundClosure.proceed(new Object[] {
  				provider, Conversions.longObject(minTimeMs), Conversions.floatObject(minDistanceM), executor, listener }));
  }

  /**
   * For the LocationRequest overload only the provider string is evaluated. The LocationRequest
   * and PendingIntent are forwarded unchanged.
   */
  @Pointcut(value =
		  "(call(void android.location.LocationManager.requestLocationUpdates(java.lang.String, android.location.LocationRequest, android.app.PendingIntent)) && args(provider,locationRequest,pendingIntent))",
		  argNames = "provider,locationRequest,pendingIntent")
  void AndroidLocationManagerRequest4(String provider, LocationRequest locationRequest, PendingIntent pendingIntent) {
  }

  @Around(value =
		  "AndroidLocationManagerRequest4(provider,locationRequest,pendingIntent)",
		  argNames = "provider,locationRequest,pendingIntent,aroundClosure")
  public void aroundRequest4(String provider, LocationRequest locationRequest, PendingIntent pendingIntent,
  		ProceedingJoinPoint aroundClosure) {
  	try {
  	  provider = _evaluate_location_access_provider(provider);
  	  proceedRequest4(provider, locationRequest, pendingIntent, aroundClosure);
  	} catch (Throwable t) {
  	  throw rethrow(t);
  	}
  }

  static void proceedRequest4(String provider, LocationRequest locationRequest, PendingIntent pendingIntent,
  		ProceedingJoinPoint aroundClosure) throws Throwable {
  		Conversions.voidValue(aroundClosure.proceed(new Object[] { provider, locationRequest, pendingIntent }));
  }

  /**
   * Throws NoAspectBoundException carrying the static initialiser's failure when the singleton
   * could not be built.
   */
  public static MobileProtectLocation aspectOf() {
    if (perSingletonInstance == null) {
      throw new NoAspectBoundException("MobileProtectLocation", initFailureCause);
    }
    return perSingletonInstance;
  }

  public static boolean hasAspect() {
    return perSingletonInstance != null;
  }

  private static void initSingleton() {
    perSingletonInstance = new MobileProtectLocation();
  }

  /**
   * Plain Log.d call that logDebugAdvice routes its rewritten tag and message through.
   */
  private static final int logDebugBody(MobileProtectLocation aspect, String tag, String msg) {
    return Log.d(tag, msg);
  }

  // Debug log with the logging aspect's tag suffix applied
  private static final int logDebugAdvice(MobileProtectLocation aspect, String tag, String msg,
      MobileProtectLogging loggingAspect, String adviceTag, final String adviceMessage,
      AroundClosure aroundClosure) {
    // The tag becomes adviceTag plus "MP_ANDROID", so adviceTag "MP_ANDROID" is logged under
    // "MP_ANDROIDMP_ANDROID". The tag, msg and aroundClosure parameters are not used.
    return MobileProtectLocation.logDebugBody(aspect, new StringBuilder(String.valueOf(adviceTag)).append("MP_ANDROID").toString(), adviceMessage); 
  }

  /**
   * Set once by the static initialiser; stays null only if construction failed.
   */
  public static MobileProtectLocation perSingletonInstance;
  private static Throwable initFailureCause;
  
  static {
    // A construction failure is stored rather than thrown, so class loading succeeds and the cause
    // surfaces later through aspectOf.
    try {
      initSingleton();
    } catch (Throwable t) {
      initFailureCause = t;
    }
  }

  MobileProtectLocation() {
  }
  
  /**
   * The unchecked cast to a type parameter lets the compiler accept throwing any Throwable without
   * a throws clause. At runtime the original exception object propagates as is.
   */
  private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
    throw (T)throwable;
  }
}
