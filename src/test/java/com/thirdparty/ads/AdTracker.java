/*
 * Calls from this package fall outside com.example.hostapp. Exception lists naming the host
 * package don't cover them, and the tests see is_from_sdk=true.
 */
package com.thirdparty.ads;

import android.content.Context;
import android.provider.Settings;

/** Plays a third-party SDK bundled in the example host app: it reads the device's ANDROID_ID. */
public class AdTracker {

    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
