package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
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

/**
 * Hook Android content retrievers
 *
 * <p>This hook checks if the URI requested by the context resolver
 * is an image or contact and then replaces it by a URI that
 * will get rejected.
 */
@Aspect
public class MobileProtectContentResolver {
    private static final String SENSITIVE_API_REQUESTED = "SENSITIVE_API_REQUESTED";
    private static final String SENSITIVE_API_BLOCKED = "SENSITIVE_API_BLOCKED";

    /**
     * Returns the URI the query should run with. This is either the original URI, or an unroutable
     * replacement when the caller is not excepted and the matching config has blocking enabled.
     * Every hooked query passes through here, so any URI other than a photo or contacts URI must
     * come back unchanged.
     */
    private Uri _evaluate_uri_replace_if_needed(Uri uri) {
        final Context context = MobileProtect._hostApplication;

        // Without the host application there is no package name to compare against and no context
        // for event logging, so the query runs untouched.
        if (context == null) {
            // MobileProtect must be initialized to log events
            return uri;
        }

        boolean logEvent = true;
        boolean enabled = false;
        HashMap<String, String> eventContext = new HashMap<String, String>();

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The class that issued the query, taken from the current stack. It drives both the
        // exception check and is_from_sdk.
        String className = CallStackInspector.getInvokingClassName(stack, "");

        // is_from_sdk
        boolean is_from_sdk = !className.contains(MobileProtect._hostApplication.getPackageName());
        // True when the caller's class name lacks the host package name: host com.example.app with
        // caller com.ads.Tracker gives "true".
        eventContext.put("is_from_sdk", String.valueOf(is_from_sdk));

        // The external or internal images collection, and the item URIs beneath them, match.
        if (uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().contains(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) {
            // check if photo access blocking is enabled in backend
            IndividualConfig photoConfig = MobileProtect._config.getIndividualConfigMap().get("PhotoAccess");
            if (photoConfig == null) {
                // if backend override fails, do nothing
                logPhotosDebug(this, "MP_ANDROID", "photos not enabled");
                return uri;
            }

            // check if class or package is in blocking exception list
            for (String exception : photoConfig.getExceptionList()) {
                // An entry matches when the caller's class name contains it, so a package name
                // excepts every class in it. A match skips both logging and blocking.
                if (className.contains(exception)) {
                    logEvent = false;
                    break;
                }
            }

            // Photo requests are logged even when blocking is off; enabled only decides whether
            // the URI gets replaced.
            enabled = photoConfig.isEnabled();
            eventContext.put("sensitive_api_name", "PHOTO_ACCESS");

        } else if (uri.getPath().contains("contacts")
                && uri.getAuthority().equals("com.android.contacts")) {
            // check if contacts access blocking is enabled in backend
            IndividualConfig contactsConfig = MobileProtect._config.getIndividualConfigMap().get("Contacts");
            // A disabled contacts config returns here, so contacts requests are only logged when
            // blocking is on, and enabled is always true below.
            if (contactsConfig == null || !contactsConfig.isEnabled()) {
                // if backend override fails, do nothing
                logContactsDebug(this, "MP_ANDROID", "contacts not enabled");
                return uri;
            }

            // check if class or package is in blocking exception list
            for (String exception : contactsConfig.getExceptionList()) {
                // Same substring match as for photos.
                if (className.contains(exception)) {
                    logEvent = false;
                    break;
                }
            }

            enabled = contactsConfig.isEnabled();
            eventContext.put("sensitive_api_name", "CONTACTS");

        } else {
            // Only apply if this is a sensitive private API
            return uri;
        }

        // REQUESTED is always logged before BLOCKED, and each event gets its own EventContext
        // built from the same map.
        if (logEvent) {
            SdkEvent.logNewEvent(SENSITIVE_API_REQUESTED, new EventContext(eventContext), context);
            if (enabled) {
                // replace URI by a error URI ("PERMISSION_DENIED")
                SdkEvent.logNewEvent(SENSITIVE_API_BLOCKED, new EventContext(eventContext), context);
                // The replacement has no scheme or authority, so the resolver cannot match it to
                // any content provider.
                return Uri.parse("PERMISSION_DENIED");
            }
            return uri;
        } else {
            // used exception list, logging not even needed
            return uri;
        }
    }


    /* Query 1 :
     *
     * public @Nullable Cursor query (@NonNull Uri uri,
     *                              @Nullable String[] projection,
     *                              @Nullable Bundle queryArgs,
     *                              @Nullable CancellationSignal cancellationSignal)
     */
    @Pointcut("(call(android.database.Cursor android.content.ContentResolver.query(android.net.Uri, java.lang.String[], android.os.Bundle, android.os.CancellationSignal)) && " +
                        "args(uri, projection, queryArgs, cancellationSignal))")
    void contentResolverQuery1(
            Uri uri, String[] projection,
            Bundle queryArgs, CancellationSignal cancellationSignal) {}

    /**
     * Every query overload sends its URI through the same check; the other arguments pass through
     * unchanged.
     */
    @Around("contentResolverQuery1(uri, projection, queryArgs, cancellationSignal)")
    public Cursor aroundQuery1(
            Uri uri, String[] projection,
            Bundle queryArgs, CancellationSignal cancellationSignal,
            ProceedingJoinPoint thisJPS) throws Throwable {
        return proceedQuery1(_evaluate_uri_replace_if_needed(uri),
                projection, queryArgs, cancellationSignal, thisJPS);
    }

    static Cursor proceedQuery1(
            Uri uri, String[] projection,
            Bundle queryArgs, CancellationSignal cancellationSignal,
            ProceedingJoinPoint thisJPS) throws Throwable {
        // The array replaces the call's arguments, so its order and length must match the
        // intercepted query signature exactly.
        return (Cursor) thisJPS.proceed(new Object[]{uri, projection, queryArgs, cancellationSignal});
    }

    /* Query 2 :
     *
     * @Nullable
     * public final Cursor query (
     *      @NonNull Uri uri,
     *      @Nullable String[] projection,
     *      @Nullable String selection,
     *      @Nullable String[] selectionArgs,
     *      @Nullable String sortOrder
     * )
     */
    @Pointcut("(call(android.database.Cursor android.content.ContentResolver.query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)) && " +
                        "args(uri, projection, selection, selectionArgs, sortOrder))")
    void contentResolverQuery2(
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {}

    @Around("contentResolverQuery2(uri, projection, selection, selectionArgs, sortOrder)")
    public Cursor aroundQuery2(
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder,
            ProceedingJoinPoint thisJPS) throws Throwable {
        return proceedQuery2(_evaluate_uri_replace_if_needed(uri),
                projection, selection, selectionArgs, sortOrder, thisJPS);
    }

    static Cursor proceedQuery2(    Uri uri, String[] projection,
                                    String selection, String[] selectionArgs,
                                    String sortOrder, ProceedingJoinPoint thisJPS) throws Throwable {
        return (Cursor) thisJPS.proceed(new Object[]{uri, projection, selection, selectionArgs, sortOrder});
    }

    /* Query 3 :
     * public @Nullable Cursor query (
     *          @NonNull Uri uri,
     *          @Nullable String[] projection,
     *          @Nullable String selection,
     *          @Nullable String[] selectionArgs,
     *          @Nullable String sortOrder,
     *          @Nullable CancellationSignal cancellationSignal
     * )
     */
    @Pointcut("(call(android.database.Cursor android.content.ContentResolver.query(" +
            "android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String, android.os.CancellationSignal)) && " +
            "args(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal))")
    void contentResolverQuery3(
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder,
            CancellationSignal cancellationSignal) {}

    @Around("contentResolverQuery3(uri, projection, selection, selectionArgs, " +
            "sortOrder, cancellationSignal)")
    public Cursor aroundQuery3(
            Uri uri, String projection[], String selection,
            String selectionArgs[], String sortOrder,
            CancellationSignal cancellationSignal,
            ProceedingJoinPoint thisJPS) throws Throwable {
        return proceedQuery3(_evaluate_uri_replace_if_needed(uri),
                projection, selection, selectionArgs, sortOrder, cancellationSignal, thisJPS);
    }

    static Cursor proceedQuery3(
            Uri uri, String projection[], String selection,
            String selectionArgs[], String sortOrder,
            CancellationSignal cancellationSignal, ProceedingJoinPoint thisJPS)
            throws Throwable {
        return (Cursor) thisJPS.proceed(new Object[]{
                uri, projection, selection, selectionArgs, sortOrder, cancellationSignal});
    }

    private static final void logPhotosDebug(Object object, String tag, String msg) {
        Log.d(tag, msg);
    }

    private static final void logContactsDebug(Object object, String tag, String msg) {
        Log.d(tag, msg);
    }

    private static Throwable ajc$initFailureCause;
    public static MobileProtectContentResolver ajc$perSingletonInstance;

    static {
        // A failure while creating the singleton is kept rather than thrown, so class loading
        // succeeds and aspectOf reports the cause instead.
        try {
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

    MobileProtectContentResolver() {
    }

    /**
     * Returns the shared instance, or throws NoAspectBoundException carrying the stored cause when
     * creation failed.
     */
    public static MobileProtectContentResolver aspectOf() {
        if (ajc$perSingletonInstance != null) {
            return ajc$perSingletonInstance;
        }
        throw new NoAspectBoundException("MobileProtectContentResolver", ajc$initFailureCause);
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectContentResolver();
    }
}
