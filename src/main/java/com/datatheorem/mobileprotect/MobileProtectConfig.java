/*
 * Wraps the per-check map without copying it, so puts and removes on the returned map change the
 * live config. The tests rely on this to reconfigure one check in the middle of a run.
 */
package com.datatheorem.mobileprotect;

import java.util.Map;

/**
 * The SDK's config: one entry per check, keyed by the check's name (Camera, PhotoAccess,
 * Contacts, DeviceIdentifiers, DeviceLocation, ExifLocation, Webviews). A check with no entry is
 * not enabled.
 */
public class MobileProtectConfig {

    private final Map<String, IndividualConfig> individualConfigMap;

    public MobileProtectConfig(Map<String, IndividualConfig> individualConfigMap) {
        this.individualConfigMap = individualConfigMap;
    }

    public Map<String, IndividualConfig> getIndividualConfigMap() {
        return individualConfigMap;
    }
}
