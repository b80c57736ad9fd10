/*
 * Turns each event into a single INFO log line, and the tests read those lines back from the log
 * to check what the SDK did.
 */
package com.datatheorem.mobileprotect.model;

import android.content.Context;
import android.util.Log;

import java.util.TreeMap;

/**
 * Records the SDK's events. Each event is written as one log line under the tag "MP_ANDROID":
 * its type, the host's package name and its attributes.
 */
public final class SdkEvent {

    private static final String TAG = "MP_ANDROID";

    private SdkEvent() {
    }

    public static void logNewEvent(String type, EventContext context, Context hostContext) {
        // The TreeMap copy orders the attributes by key, so the line reads the same whatever the
        // source map's order, e.g. SENSITIVE_API_BLOCKED com.example.hostapp {is_from_sdk=false,
        // sensitive_api_name=CAMERA}.
        Log.i(TAG, type + " " + hostContext.getPackageName() + " " + new TreeMap<>(context.getAttributes()));
    }
}
