/*
 * Checks the shared SdkLogger singleton against its two outputs. Every message goes to logcat at
 * VERBOSE level under one tag, carrying a tag and level prefix. An on-screen TextView gets
 * time-stamped lines. Each test starts with ShadowLog and the logger's buffer cleared and a new
 * view set, because the singleton keeps its buffer from one test to the next; logcat() and
 * viewLines() read the outputs back and assert their fixed formats as they go.
 */
package app.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkLoggerTest {

    /**
     * The same instance serves every test, so freshView must clear it before each one.
     */
    private final SdkLogger logger = SdkLogger.getInstance();
    private TextView view;

    @Before
    public void freshView() {
        ShadowLog.clear();
        logger.clear();
        view = new TextView(RuntimeEnvironment.getApplication());
        logger.setOutputView(view);
    }

    private static List<String> logcat() {
        List<String> messages = new ArrayList<>();
        // Every message must be VERBOSE under this tag whatever its level, so a message's level
        // shows only in its text prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CARDS-SAMPLE")) {
            assertEquals(Log.VERBOSE, item.type);
            messages.add(item.msg);
        }
        return messages;
    }

    /** The view's lines without their "[HH:mm:ss.SSS] " stamps. */
    private List<String> viewLines() {
        List<String> lines = new ArrayList<>();
        for (String line : view.getText().toString().split("\n")) {
            if (!line.isEmpty()) {
                assertTrue(line, line.matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] .*"));
                // 15 is the length of the stamp the pattern above has just matched:
                // "[HH:mm:ss.SSS]" is 14 characters, plus the space.
                lines.add(line.substring(15));
            }
        }
        return lines;
    }

    @Test
    public void taggedMessagesCarryTheLevelPrefixAndOnlyInfoReachesTheView() {
        logger.log(SdkLogger.LogLevel.LogLevelError, "Main", "e");
        logger.log(SdkLogger.LogLevel.LogLevelInfo, "Main", "i");
        logger.log(SdkLogger.LogLevel.LogLevelVerbose, "Main", "v");
        logger.log(SdkLogger.LogLevel.LogLevelWarning, "Main", "w");
        logger.log(SdkLogger.LogLevel.LogLevelInfo, "untagged");
        assertEquals(List.of("- Main ERROR: e", "- Main INFO: i", "- Main VERBOSE: v", "- Main WARNING: w", "untagged"), logcat());
        // Only info lines reach the view, and without the tag and level prefix that logcat gets.
        assertEquals(List.of("i", "untagged"), viewLines());

        logger.logException(new IllegalStateException("outer", new RuntimeException("inner")));
        List<String> logged = logcat();
        // Indices 5 and 6 follow the five messages above: the exception adds a one-line summary
        // naming its cause, then a second entry whose trace holds both exceptions.
        assertEquals("- EXCEPTION ERROR: outer caused by java.lang.RuntimeException: inner", logged.get(5));
        assertTrue(logged.get(6).contains("IllegalStateException: outer") && logged.get(6).contains("RuntimeException: inner"));
        // Exceptions never reach the view, which still holds just the two info lines.
        assertEquals(2, viewLines().size());
    }

    @Test
    public void viewShowsBufferedLinesAndLinesLoggedOffTheMainThread() throws Exception {
        logger.log(SdkLogger.LogLevel.LogLevelInfo, "T", "before");
        TextView second = new TextView(RuntimeEnvironment.getApplication());
        logger.setOutputView(second);
        // A newly set view is filled at once with what the buffer already holds.
        assertEquals(view.getText().toString(), second.getText().toString());
        view = second;

        Thread worker = new Thread(() -> logger.log(SdkLogger.LogLevel.LogLevelInfo, "T", "from worker"));
        worker.start();
        worker.join();
        // The worker's line is posted to the main looper, so it appears only once that looper
        // runs.
        assertEquals(List.of("before"), viewLines());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("before", "from worker"), viewLines());
    }

    @Test
    public void viewBufferStartsOverPastAThousandLines() {
        for (int i = 0; i < 1001; i++) {
            logger.log(SdkLogger.LogLevel.LogLevelInfo, "line " + i);
        }
        assertEquals(1001, viewLines().size());
        logger.log(SdkLogger.LogLevel.LogLevelInfo, "next");
        // The 1001 lines stay, but the next one finds the buffer past a thousand lines and starts
        // it over, so only "next" remains.
        assertEquals(List.of("next"), viewLines());
    }
}
