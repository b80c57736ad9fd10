/*
 * Intercepts every Settings.Secure.getString call through an AspectJ around advice and, only for
 * the "android_id" key, consults the "DeviceIdentifiers" entry of the SDK config. The advice reads
 * the calling class from the current stack and lets the call through silently if any
 * exception-list entry is a substring of that name. Otherwise it logs a requested event and, when
 * the config is enabled, a blocked event, and returns a fixed string instead of calling through.
 * All other paths hand the untouched arguments to proceedAndroidId, and the static initializer
 * builds the single instance that aspectOf returns.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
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

@Aspect
public class MobileProtectDeviceIdentifiers {
    private static final String SENSITIVE_API_REQUESTED = "SENSITIVE_API_REQUESTED";
    private static final String SENSITIVE_API_BLOCKED = "SENSITIVE_API_BLOCKED";

    private static final void logIdentifiersDebug(Object object, String tag, String msg) {
        Log.d(tag, msg);
    }


    /*
     * Settings.Secure.getString(resolver, name) calls, used to read ANDROID_ID.
     */
    @Pointcut(
            "(call(java.lang.String android.provider.Settings$Secure.getString(android.content.ContentResolver, java.lang.String)) && args(resolver, name))"
    )
    void AndroidID(ContentResolver resolver, String name) {}

    @Around("AndroidID(resolver, name)")
    public String aroundAndroidId(ContentResolver resolver, String name,
                                  ProceedingJoinPoint thisJPS) throws Throwable {

        // Any other key goes straight to the real call with no config lookup and no event.
        if (!name.equals("android_id")) {
            return proceedAndroidId(resolver, name, thisJPS);
        }

        // Events need the host application as their context, so without it the real value is
        // returned.
        Context context = MobileProtect._hostApplication;
        if (context == null)
            return proceedAndroidId(resolver, name, thisJPS);

        boolean logEvent = true;
        boolean enabled = true;

        // check if device identifiers blocking is enabled in backend
        IndividualConfig identifiersConfig =
            MobileProtect._config.getIndividualConfigMap().get("DeviceIdentifiers");
        // A missing config entry leaves the identifier readable and logs nothing.
        if (identifiersConfig == null) {
            // if backend override fails, do nothing
            logIdentifiersDebug(this, "MP_ANDROID", "identifiers not enabled");
            return proceedAndroidId(resolver, name, thisJPS);
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String className = CallStackInspector.getInvokingClassName(stack, "");

        // is_from_sdk
        boolean is_from_sdk = !className.contains(MobileProtect._hostApplication.getPackageName());

        // check if class or package is in blocking exception list
        for (String exception : identifiersConfig.getExceptionList()) {
            // An entry matches when the caller's class name contains it as a substring. A match
            // skips both logging and blocking.
            if (className.contains(exception)) {
                logEvent = false;
                break;
            }
        }

        // The requested event is logged whether or not blocking is enabled; only the enabled flag
        // decides between blocking and calling through.
        if (logEvent) {

            HashMap<String, String> eventContext = new HashMap<String, String>();
            eventContext.put("sensitive_api_name", "AD_ID");
            eventContext.put("is_from_sdk", String.valueOf(is_from_sdk));
            SdkEvent.logNewEvent(SENSITIVE_API_REQUESTED, new EventContext(eventContext), context);
            enabled = identifiersConfig.isEnabled();

            // Both events share the same context map, and in this branch the real getString is
            // never invoked.
            if (enabled) {
                SdkEvent.logNewEvent(SENSITIVE_API_BLOCKED, new EventContext(eventContext), context);
                // return an all-zeros id instead of the real one
                return "0000000000000000";
            }
        } else {
            // used exception list, logging not even needed
            return proceedAndroidId(resolver, name, thisJPS);
        }

        // Reached only when the event was logged but blocking is disabled.
        return proceedAndroidId(resolver, name, thisJPS);
    }

    /**
     * The array must list the arguments in the same order as args(resolver, name) in the pointcut.
     */
    static String proceedAndroidId(ContentResolver resolver, String name,
                                   ProceedingJoinPoint thisJPS) throws Throwable {
        return (String) thisJPS.proceed(new Object[]{resolver, name});
    }

    /**
     * Holds whatever the static initializer caught while creating the instance, so aspectOf can
     * attach it to its exception.
     */
    private static Throwable ajc$initFailureCause;
    public static MobileProtectDeviceIdentifiers ajc$perSingletonInstance;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

    MobileProtectDeviceIdentifiers() {
    }

    /**
     * Returns the instance built at class load, or throws NoAspectBoundException with the stored
     * cause if that creation failed.
     */
    public static MobileProtectDeviceIdentifiers aspectOf() {
        if (ajc$perSingletonInstance != null) {
            return ajc$perSingletonInstance;
        }
        throw new NoAspectBoundException("MobileProtectDeviceIdentifiers",
                ajc$initFailureCause);
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectDeviceIdentifiers();
    }
}
