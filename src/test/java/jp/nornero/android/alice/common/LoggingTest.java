/*
 * Checks, against Robolectric's captured log, that Logging writes nothing while inactive, and once
 * active writes only messages at or above the set level, each prefixed with the caller's class,
 * method and line. It also checks that out-of-range levels clamp to ALL or NOT_OUTPUT.
 */
package jp.nornero.android.alice.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static final String TAG = "LoggingTest";

    /**
     * Logging's settings are static, so they are reset for the next test.
     */
    @After
    public void tearDown() {
        Logging.setLogActive(false);
        Logging.setLogLevel(Logging.ALL);
    }

    @Test
    public void writesWithTheCallersPlaceWhenActiveAndAtTheLevel() {
        Logging.e(TAG, "inactive");
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());

        Logging.setLogActive(true);
        Logging.setLogLevel(Logging.WARNING);
        Logging.d(TAG, "debug");
        // The line number is taken on the same line as the warning call, so it matches the line in
        // the prefix.
        int line = new Throwable().getStackTrace()[0].getLineNumber(); Logging.w(TAG, "warning");
        Logging.e(TAG, "error");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        // At WARNING only the warning and the error pass; the debug message is dropped.
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("LoggingTest.writesWithTheCallersPlaceWhenActiveAndAtTheLevel(" + line + "):  warning", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }

    @Test
    public void setLogLevelClamps() {
        Logging.setLogLevel(-3);
        assertEquals(Logging.ALL, Logging.getLogLevel());
        Logging.setLogLevel(9);
        assertEquals(Logging.NOT_OUTPUT, Logging.getLogLevel());
    }
}
