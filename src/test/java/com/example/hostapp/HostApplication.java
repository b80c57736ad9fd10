/*
 * Starts the SDK when the app is created, giving each name in CHECKS an enabled entry with an
 * empty exception list.
 */
package com.example.hostapp;

import android.app.Application;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.MobileProtectConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The example host app's Application: it starts the SDK with every check turned on. */
public class HostApplication extends Application {

    /**
     * These keys must match the names the SDK looks up; a check not listed here has no entry at
     * all.
     */
    static final String[] CHECKS = {
            "Camera", "PhotoAccess", "Contacts", "DeviceIdentifiers", "DeviceLocation", "ExifLocation", "Webviews"
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A mutable HashMap, because the tests put and remove entries in this live map after the
        // SDK has started.
        Map<String, IndividualConfig> checks = new HashMap<>();
        for (String check : CHECKS) {
            checks.put(check, new IndividualConfig(true, new ArrayList<>()));
        }
        MobileProtect.init(this, new MobileProtectConfig(checks));
    }
}
