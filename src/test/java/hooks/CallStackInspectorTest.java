/*
 * Checks CallStackInspector's trace helpers against hand-built frames in which only the class
 * names vary. The tests fix which frames are passed over when looking for the caller and what
 * comes back when no frame remains. They also fix how a trace is rendered without hook frames.
 */
package hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallStackInspectorTest {

    /**
     * The method name, file and line are fixed filler; only the class name differs between frames.
     */
    private static StackTraceElement frame(String className) {
        return new StackTraceElement(className, "call", className + ".java", 1);
    }

    private static final StackTraceElement THREAD = frame("java.lang.Thread");
    private static final StackTraceElement ASPECT = frame("unnamed.MobileProtectCamera");
    private static final StackTraceElement PLATFORM = frame("android.app.Activity");
    private static final StackTraceElement APP = frame("com.example.hostapp.GuardedCalls");

    @Test
    public void invokingClassIsTheFirstFrameOutsideRuntimePlatformAndHooks() {
        // THREAD, ASPECT and PLATFORM are passed over, so the first APP frame wins and the later
        // PLATFORM frame is never reached.
        StackTraceElement[] trace = {THREAD, ASPECT, PLATFORM, APP, PLATFORM};
        assertEquals("com.example.hostapp.GuardedCalls", CallStackInspector.getInvokingClassName(trace, ""));
    }

    @Test
    public void invokingClassIsUnknownForAnEmptyOrFullySkippedTrace() {
        // The answer is the string N/A, not null or empty, whenever no frame is left after
        // skipping.
        assertEquals("N/A", CallStackInspector.getInvokingClassName(new StackTraceElement[0], ""));
        assertEquals("N/A", CallStackInspector.getInvokingClassName(new StackTraceElement[] {ASPECT, PLATFORM}, ""));
        assertEquals("N/A", CallStackInspector.getInvokingClassName(new StackTraceElement[] {ASPECT, THREAD}, ""));
    }

    @Test
    public void classInTheLastFrameIsPresent() {
        // A simple class name matches a fully qualified frame, and the last frame in the trace
        // counts.
        assertTrue(CallStackInspector.isClassPresentInTrace(new StackTraceElement[] {THREAD, APP}, "GuardedCalls"));
    }

    @Test
    public void sanitizedCallStackLeavesOutTheHooks() {
        StackTraceElement[] trace = {ASPECT, APP};
        // Each kept frame is preceded by the line separator, and the ASPECT frame is dropped.
        assertEquals(System.lineSeparator() + APP, CallStackInspector.sanitizeCallStack(trace));
    }
}
