/*
 * Walks a stack trace to name the first caller frame whose class matches none of a fixed list of
 * platform, library and instrumentation package prefixes, and renders traces as text with a
 * narrower set of frames dropped. getInvokingClassName tests each frame's class name against
 * PACKAGE_NAMES_BLACKLIST from the top down and falls back to "N/A", calling isClassPresentInTrace
 * only to decide whether to log that fallback. sanitizeCallStack works on its own, testing
 * class-plus-method strings against STACKTRACE_NAMES_BLOCKLIST. Every field and method is static
 * and nothing mutable is shared.
 */
package hooks;

import android.content.Context;
import android.util.Log;

import com.datatheorem.mobileprotect.MobileProtect;

public abstract class CallStackInspector {

    private static String TAG = " CallStackInspector";
    /**
     * Sentinel that getInvokingClassName returns whenever no caller frame can be named, including
     * for a null or empty trace.
     */
    public static final String _UNKNOWN_CLASS_NAME = "N/A";

    /**
     * These are prefixes matched with startsWith against each frame's class and method name, as
     * in "java.lang.Thread.getStackTrace". Only sanitizeCallStack uses this list.
     */
    private static final String[] STACKTRACE_NAMES_BLOCKLIST = {
            "java.lang.Thread.getStackTrace",
            "dalvik.system.VMStack.getThreadStackTrace",
            "com.datatheorem.android.dynamicscanner",
            "com.datatheorem.android.androidfindings",
            "com.datatheorem.android.xposed",
            "de.robv.android.xposed.",
            "com.swift.sandhook.",
            "SandHooker",
            "unnamed.MobileProtect"
    };

    /**
     * Prefixes tested with startsWith against a frame's class name only. Broad entries such as
     * "android." and "java.util." already cover narrower ones listed after them, so either kind of
     * match skips the frame the same way; "android." does not match "androidx." because of its
     * trailing dot.
     */
    private static final String[] PACKAGE_NAMES_BLACKLIST = {
            "com.datatheorem.android.dynamicscanner.",
            "com.datatheorem.android.androidfindings",
            "com.datatheorem.android.xposed",
            "de.robv.android.xposed.",
            "com.swift.sandhook.",
            "SandHooker",
            "com.jaredrummler.android.",
            "android.",
            "android.content.",
            "android.net.",
            "com.android.",
            "com.android.volley.",
            "com.android.volley.toolbox.",
            "com.android.volley.toolbox.BasicNetwork",
            "com.android.internal.os.ZygoteInit",
            "java.lang.",
            "java.io.",
            "java.security.",
            "dalvik.system.",
            "javax.",
            "java.util.",
            "java.util.concurrent.",
            "java.util.concurrent.ThreadPoolExecutor$Worker",
            "sun.reflect.",
            "org.junit.",
            "com.intellij.",
            "com.sun.",
            "libcore.",
            "java.net.",
            "jdk.internal",
            "org.gradle.",
            "org.apache.",
            "org.chromium.",
            "com.squareup.okhttp.Call",
            "com.koushikdutta.ion.",
            "org.springframework.",
            "com.google.android.gms",
            "com.squareup.okhttp.",
            "com.squareup.picasso.",
            "okhttp3.internal.",
            "com.google.api",
            "okhttp3.RealCall",
            "uk.co.chrisjenx.calligraphy.",
            "com.google.firebase",
            "unnamed.MobileProtect"
    };

    /**
     * Returns true when className is a substring of a frame's class name. Null or empty traces
     * return false.
     */
    public static boolean isClassPresentInTrace(StackTraceElement[] stackTrace, String className) {
        if (stackTrace == null || stackTrace.length == 0) {
            writeDebugLog("MP_ANDROID", TAG + " StackTrace null or empty");
            return false;
        }
        for(int i = 0; i < stackTrace.length; i++) {
            String classNameInStack = stackTrace[i].getClassName();
            // Matching is by substring, so "gradle" matches any class whose name contains it
            // anywhere.
            if (classNameInStack.contains(className)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Each kept frame is preceded by the platform line separator, so a non-empty result starts
     * with a newline and a trace whose frames all match yields an empty string. Frames are tested
     * as class name, a dot, then method name, which lets an entry like
     * "java.lang.Thread.getStackTrace" drop the frame of the call that captured the trace.
     */
    public static String sanitizeCallStack(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();

        for (StackTraceElement ste : stackTrace) {
            String classNameInStack = ste.getClassName();
            boolean isblocklisted = false;
            for (String blocklistedPackageName : STACKTRACE_NAMES_BLOCKLIST) {
                if ((classNameInStack + "." + ste.getMethodName()).startsWith(blocklistedPackageName)) {
                    isblocklisted = true;
                    break;
                }
            }
            if (!isblocklisted) {
                sb.append(System.getProperty("line.separator")).append(ste.toString());
            }
        }

        return sb.toString();
    }

    public static String getInvokingClassName(StackTraceElement[] stackTrace, String calledClassName) {
        if (stackTrace == null || stackTrace.length == 0) {
            return _UNKNOWN_CLASS_NAME;
        }

        // The package name only feeds the fallback log message; without a host application it
        // stays "NA".
        final Context cxt = MobileProtect._hostApplication;
        String appPackageName = "NA";
        if (cxt != null) {
            appPackageName = MobileProtect._hostApplication.getPackageName();
        }

        // Returns the first frame from the top whose class matches no prefix. Example: frames
        // dalvik.system.VMStack, java.lang.Thread, unnamed.MobileProtectCamera, a.b.C give a.b.C,
        // since the third matches the "unnamed.MobileProtect" prefix.
        for (int i = 0; i < stackTrace.length; i++) {
            String classNameInStack = stackTrace[i].getClassName();

            boolean foundBlacklistedPackage = false;
            for (String blacklistedPackageName : PACKAGE_NAMES_BLACKLIST) {
                // This one nested test class is never treated as blocklisted even though its
                // package matches a prefix, so it is returned as a caller.
                if ((classNameInStack.startsWith(blacklistedPackageName))
                        && !(classNameInStack.equals("com.datatheorem.android.dynamicscanner.scanner.CallStackInspectorTest$MockClass"))) {
                    foundBlacklistedPackage = true;
                    break;
                }
            }
            if (foundBlacklistedPackage) {
                continue;
            }
            return classNameInStack;
        }
        // Reached only when every frame matched a prefix. Both branches return the sentinel; the
        // check decides only whether the error is logged, staying silent when the bottom frame is
        // a thread class and no frame mentions gradle.
        if ((stackTrace[stackTrace.length - 1].getClassName().contains("java.lang.Thread"))
                && !(isClassPresentInTrace(stackTrace, "gradle"))) {
            return _UNKNOWN_CLASS_NAME;
        }
        String errorMessage = " Error: The hook was most likely not triggered by " + appPackageName;
        writeDebugLogFromInvoker("MP_ANDROID", TAG + errorMessage);
        return _UNKNOWN_CLASS_NAME;
    }

    // The logging aspect appends "MP_ANDROID" to the tag before logging
    private static final int writeDebugLog(String tag, String msg) {
        return Log.d(tag + "MP_ANDROID", msg);
    }

    private static final int writeDebugLogFromInvoker(String tag, String msg) {
        return Log.d(tag + "MP_ANDROID", msg);
    }
}
