/*
 * Keeps the SDK's started state in two public static fields. Until init runs, both fields are
 * null, and the tests expect every guarded call to pass through untouched and unlogged in that
 * state.
 */
package com.datatheorem.mobileprotect;

import android.app.Application;

/**
 * Entry point of the SDK. The host app calls {@link #init} once, from its Application, and the
 * woven aspects then read the host application and the config from the two fields.
 */
public final class MobileProtect {

    public static Application _hostApplication;
    public static MobileProtectConfig _config;

    private MobileProtect() {
    }

    /**
     * Calling init again replaces both fields with the new arguments.
     */
    public static void init(Application hostApplication, MobileProtectConfig config) {
        _config = config;
        _hostApplication = hostApplication;
    }
}
