/*
 * Checks that host-app log calls reach the log under their tag with MP_ANDROID appended, keeping
 * each level and the call order. It also checks that nothing is left under the original tag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoggingGuardTest extends HostAppTest {

    @Test
    public void appLogsGetTheSuffixedTag() {
        calls.logEverywhere("Auth", "signed in");
        // Pairs each entry's level with its message, so level and order are compared together.
        List<String> logged = ShadowLog.getLogsForTag("AuthMP_ANDROID").stream()
                .map(item -> item.type + " " + item.msg)
                .collect(Collectors.toList());
        assertEquals(List.of(Log.ERROR + " signed in", Log.VERBOSE + " signed in", Log.INFO + " signed in",
                Log.WARN + " signed in", Log.DEBUG + " signed in"), logged);
        assertEquals(List.of(), ShadowLog.getLogsForTag("Auth"));
    }
}
