/*
 * Gives each guard test a fresh host app under Robolectric. The configured HostApplication starts
 * the SDK with every check enabled, and startHostApp wraps it in GuardedCalls and seeds
 * ANDROID_ID. Tests read the SDK's output back from the log with events, build expected lines with
 * event, and change one check at a time with configure.
 */
package unnamed;

import android.provider.Settings;
import android.util.Log;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.example.hostapp.GuardedCalls;
import com.example.hostapp.HostApplication;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Starts the woven example host app, as Android would, for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public abstract class HostAppTest {

    /** The device's own ANDROID_ID, set before each test. */
    protected static final String DEVICE_ANDROID_ID = "abcdef0123456789";

    protected HostApplication app;
    protected GuardedCalls calls;

    @Before
    public void startHostApp() {
        // Robolectric built this HostApplication from the @Config, so its onCreate has already
        // called MobileProtect.init.
        app = (HostApplication) RuntimeEnvironment.getApplication();
        calls = new GuardedCalls(app);
        // Seeds a known ANDROID_ID so that tests can tell the real value from a replaced one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ANDROID_ID);
    }

    /** The SDK's events, as logged: type, host package and attributes. */
    protected static List<String> events() {
        // Only INFO entries under MP_ANDROID count, which is the level SdkEvent writes at.
        return ShadowLog.getLogsForTag("MP_ANDROID").stream()
                .filter(item -> item.type == Log.INFO)
                .map(item -> item.msg)
                .collect(Collectors.toList());
    }

    protected static String event(String type, String attributes) {
        // Mirrors SdkEvent's line format, so the attributes must be given sorted by key, as the
        // TreeMap prints them.
        return type + " com.example.hostapp {" + attributes + "}";
    }

    protected static void configure(String check, boolean enabled, String... exceptions) {
        // Replaces the entry in the live map. With no exceptions given, the list is empty, and
        // Arrays.asList makes it fixed-size.
        MobileProtect._config.getIndividualConfigMap().put(check, new IndividualConfig(enabled, Arrays.asList(exceptions)));
    }
}
