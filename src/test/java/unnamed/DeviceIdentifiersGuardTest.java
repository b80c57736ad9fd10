/*
 * Checks the DeviceIdentifiers guard on Settings.Secure reads of ANDROID_ID, comparing results
 * against the value HostAppTest stores before each test. When enabled, the read answers sixteen
 * zeros and logs a REQUESTED and BLOCKED pair. When disabled, it answers the real value and logs
 * only REQUESTED. Other keys are read untouched and unlogged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.thirdparty.ads.AdTracker;

import java.util.List;

import org.junit.Test;

public class DeviceIdentifiersGuardTest extends HostAppTest {

    private static final String REQUESTED = event("SENSITIVE_API_REQUESTED", "is_from_sdk=false, sensitive_api_name=AD_ID");
    private static final String BLOCKED = event("SENSITIVE_API_BLOCKED", "is_from_sdk=false, sensitive_api_name=AD_ID");

    @Test
    public void androidIdIsZeroedWhenEnabled() {
        assertEquals("0000000000000000", calls.readSecureSetting(Settings.Secure.ANDROID_ID));
        assertEquals(List.of(REQUESTED, BLOCKED), events());
    }

    @Test
    public void disabledCheckReturnsTheRealIdAndLogsTheRequest() {
        configure("DeviceIdentifiers", false);
        assertEquals(DEVICE_ANDROID_ID, calls.readSecureSetting(Settings.Secure.ANDROID_ID));
        assertEquals(List.of(REQUESTED), events());
    }

    @Test
    public void exceptionListLetsTheNamedAppPackageThrough() {
        // Excepting com.example.hostapp lets GuardedCalls through silently. AdTracker sits in
        // another package, so its read is still zeroed and its events carry is_from_sdk=true.
        configure("DeviceIdentifiers", true, "com.example.hostapp");
        assertEquals(DEVICE_ANDROID_ID, calls.readSecureSetting(Settings.Secure.ANDROID_ID));
        assertEquals(List.of(), events());

        assertEquals("0000000000000000", AdTracker.deviceId(app));
        assertEquals(List.of(event("SENSITIVE_API_REQUESTED", "is_from_sdk=true, sensitive_api_name=AD_ID"),
                event("SENSITIVE_API_BLOCKED", "is_from_sdk=true, sensitive_api_name=AD_ID")), events());
    }

    @Test
    public void otherKeysAreReadWithoutEvents() {
        // Any key other than ANDROID_ID stays outside the check.
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_name", "Pixel");
        assertEquals("Pixel", calls.readSecureSetting("bluetooth_name"));
        assertEquals(List.of(), events());
    }
}
