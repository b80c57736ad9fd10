/*
 * Intercepts calls to WebView.loadUrl(String) with an AspectJ around advice, optionally records
 * and hardens the target WebView, then lets the original load run with the same url. The advice
 * reads shared static state from MobileProtect: the host application context and the config's
 * "Webviews" entry. It finds the calling class from the current stack trace and skips all work for
 * callers matching the exception list. Otherwise it logs whether the three file-access settings
 * were all off; when the entry is enabled, it also turns them off and logs that before proceeding.
 * A single aspect instance is created in the static initializer and returned by aspectOf.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.model.EventContext;
import com.datatheorem.mobileprotect.model.SdkEvent;

import hooks.CallStackInspector;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class MobileProtectWebview {
    /**
     * Event names passed to SdkEvent.logNewEvent; they are not final, so the static setter methods
     * below can replace them.
     */
    private static String SECURE_WEBVIEW_INITIALIZED = "SECURE_WEBVIEW_INITIALIZED";
    private static String SECURE_WEBVIEW_INITIALIZED_BY_MP = "SECURE_WEBVIEW_INITIALIZED_BY_MP";
    private static String INSECURE_WEBVIEW_INITIALIZED = "INSECURE_WEBVIEW_INITIALIZED";
    /**
     * Holds whatever the static initializer threw, so aspectOf can report it as the cause.
     */
    private static Throwable ajc$initFailureCause;
    public static MobileProtectWebview ajc$perSingletonInstance;

    MobileProtectWebview() {}

    @Pointcut(
            value = "(call(void android.webkit.WebView.loadUrl(java.lang.String)) && args(url))",
            argNames = "url"
    )
    void WebViewLoadUrl(String url) {}


    /**
     * Unless an earlier step throws, every path ends in aroundWebViewLoadUrlProceed exactly once,
     * so the url always loads. A throwable from any step, including the load itself, escapes
     * unchanged through rethrow.
     */
    @Around(value = "WebViewLoadUrl(url)", argNames = "url,aroundClosure")
    public void aroundWebViewLoadUrl(String url, ProceedingJoinPoint aroundClosure, JoinPoint thisJoinPoint) {
        try {
            Context context = MobileProtect._hostApplication;

            // Without a host application there is no context for event logging, so the load runs
            // unobserved.
            if (context == null) {
                aroundWebViewLoadUrlProceed(url, aroundClosure);
                return;
            }

            // A missing "Webviews" entry skips everything. An entry whose isEnabled is false still
            // gets the logging below.
            IndividualConfig individualWebviewsConfig = MobileProtect._config.getIndividualConfigMap().get("Webviews");

            if (individualWebviewsConfig == null) {
                String message = "webviews not enabled";
                String tag = "MP_ANDROID";
                // The helper appends "MP_ANDROID" to the tag, so this logs at debug level under
                // "MP_ANDROIDMP_ANDROID".
                logWithTagAdvice(this, tag, message, MobileProtectLogging.aspectOf(), tag, message, null);

                aroundWebViewLoadUrlProceed(url, aroundClosure);
                return;
            }

            String invokingClassName = CallStackInspector.getInvokingClassName(
                    Thread.currentThread().getStackTrace(),
                    ""
            );

            // The caller counts as outside the host app when its class name lacks the package
            // name. For example, with package "com.example.app", a caller
            // "com.example.app.MainActivity" gives false.
            boolean is_from_sdk = !invokingClassName.contains(MobileProtect._hostApplication.getPackageName());

            // Callers listed in the exception list are left untouched
            boolean shouldProceed = false;

            for (String exception : individualWebviewsConfig.getExceptionList()) {
                // The match runs one way: the caller's class name must contain the list entry, not
                // the reverse.
                if (invokingClassName.contains(exception)) {
                    shouldProceed = true;
                    break;
                }
            }

            if (shouldProceed) {
                aroundWebViewLoadUrlProceed(url, aroundClosure);
                return;
            }

            Map<String, String> mp_context_attrs = new HashMap<>();

            mp_context_attrs.put("is_from_sdk", String.valueOf(is_from_sdk));

            // The join point target is the WebView receiving loadUrl; the cast holds because the
            // pointcut matches only that method.
            WebView webview = (WebView) thisJoinPoint.getTarget();
            boolean fileAccessEnabled = webview.getSettings().getAllowFileAccess();
            boolean fileAccessFromFileUrlsEnabled = webview.getSettings().getAllowFileAccessFromFileURLs();
            boolean universalAccessFromFileUrlsEnabled = webview.getSettings().getAllowUniversalAccessFromFileURLs();

            // The WebView counts as secure only when all three settings are false; any one enabled
            // logs the insecure event. This runs whether or not enforcement is enabled.
            if (!fileAccessEnabled && !fileAccessFromFileUrlsEnabled && !universalAccessFromFileUrlsEnabled) {
                EventContext logContext = new EventContext(mp_context_attrs);
                SdkEvent.logNewEvent(SECURE_WEBVIEW_INITIALIZED, logContext, context);
            } else {
                EventContext logContext = new EventContext(mp_context_attrs);
                SdkEvent.logNewEvent(INSECURE_WEBVIEW_INITIALIZED, logContext, context);
            }

            // With enforcement off, the settings stay as they were and only the event above is
            // recorded.
            if (!individualWebviewsConfig.isEnabled()) {
                aroundWebViewLoadUrlProceed(url, aroundClosure);
                return;
            }

            // Settings are changed before proceeding so they apply to the load that follows. The
            // BY_MP event is logged even when all three were already off.
            webview.getSettings().setAllowFileAccess(false);
            webview.getSettings().setAllowFileAccessFromFileURLs(false);
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);

            EventContext logContext = new EventContext(mp_context_attrs);
            SdkEvent.logNewEvent(SECURE_WEBVIEW_INITIALIZED_BY_MP, logContext, context);

            aroundWebViewLoadUrlProceed(url, aroundClosure);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Passes the url back to proceed so the intercepted call runs with its original argument;
     * Conversions.voidValue discards the void result.
     */
    static void aroundWebViewLoadUrlProceed(String url, ProceedingJoinPoint aroundClosure) throws Throwable {
        Conversions.voidValue(aroundClosure.proceed(new Object[]{url}));
    }

    /**
     * If the static initializer could not create the instance, this throws NoAspectBoundException
     * carrying the stored failure.
     */
    public static MobileProtectWebview aspectOf() {
        if (ajc$perSingletonInstance != null) {
            return ajc$perSingletonInstance;
        }
        throw new NoAspectBoundException("MobileProtectWebview", ajc$initFailureCause);
    }

    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectWebview();
    }

    static {
        // A failure here is stored rather than thrown so class loading still succeeds; aspectOf
        // then reports it.
        try {
            ajc$postClinit();
        } catch (Throwable throwable) {
            ajc$initFailureCause = throwable;
        }
    }

    /**
     * These static accessors let code outside the class read or replace the event-name fields; a
     * replaced name changes what later events are called.
     */
    public static String ajc$inlineAccessFieldGet$MobileProtectWebview$MobileProtectWebview$INSECURE_WEBVIEW_INITIALIZED() {
        return INSECURE_WEBVIEW_INITIALIZED;
    }

    public static void ajc$inlineAccessFieldSet$MobileProtectWebview$MobileProtectWebview$INSECURE_WEBVIEW_INITIALIZED(String value) {
        INSECURE_WEBVIEW_INITIALIZED = value;
    }

    public static String ajc$inlineAccessFieldGet$MobileProtectWebview$MobileProtectWebview$SECURE_WEBVIEW_INITIALIZED() {
        return SECURE_WEBVIEW_INITIALIZED;
    }

    public static void ajc$inlineAccessFieldSet$MobileProtectWebview$MobileProtectWebview$SECURE_WEBVIEW_INITIALIZED(String value) {
        SECURE_WEBVIEW_INITIALIZED = value;
    }

    public static String ajc$inlineAccessFieldGet$MobileProtectWebview$MobileProtectWebview$SECURE_WEBVIEW_INITIALIZED_BY_MP() {
        return SECURE_WEBVIEW_INITIALIZED_BY_MP;
    }

    public static void ajc$inlineAccessFieldSet$MobileProtectWebview$MobileProtectWebview$SECURE_WEBVIEW_INITIALIZED_BY_MP(String value) {
        SECURE_WEBVIEW_INITIALIZED_BY_MP = value;
    }

    private static final int logWithTag(MobileProtectWebview mobileProtectWebview, String tag, String message) {
        return Log.d(tag, message);
    }

    /**
     * Only adviceTag and adviceMessage are used; the tag gains the "MP_ANDROID" suffix before
     * reaching Log.d, whose return value is passed back.
     */
    private static final int logWithTagAdvice(MobileProtectWebview mobileProtectWebview, String tag, String message, MobileProtectLogging loggingAspect, String adviceTag, String adviceMessage, AroundClosure aroundClosure) {
        String extendedTag = adviceTag + "MP_ANDROID";
        return logWithTag(mobileProtectWebview, extendedTag, adviceMessage);
    }

    // Rethrows any throwable unchecked, so the advice needs no throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as is, checked or not. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
