package jp.nornero.android.alice.common;

import android.util.Log;

/**
 * Static logging facade that prefixes each message with the caller's file, method and line. Output
 * needs both sLogActive and a level at or below the call's level.
 */
public final class Logging {
    /**
     * log level : output all log
     */
    public static final int ALL = 0;
    /**
     * log level : output log.v , log.d , log.i, log.w and log.e
     */
    public static final int VERBOSE = 1;
    /**
     * log level : output log.d , log.i, log.w and log.e
     */
    public static final int DEBUG = 2;
    /**
     * log level : output log.i, log.w and log.e
     */
    public static final int INFO = 3;
    /**
     * log level : output log.w and log.e
     */
    public static final int WARNING = 4;
    /**
     * log level : output log.e only
     */
    public static final int ERROR = 5;
    /**
     * log level : output log function not used
     */
    public static final int NOT_OUTPUT = 6;

    /**
     * Default ALL lets every call through once logging is activated; ALL and VERBOSE behave the
     * same since no call checks below VERBOSE.
     */
    private static int sLogLevel = Logging.ALL;
    /**
     * Logging starts off, so nothing is written until setLogActive(true), whatever the level.
     */
    private static boolean sLogActive = false;

    /**
     * Only the first extension found in the file name is cut, so "Player.java" becomes "Player".
     */
    private static final String[] ERASE_EXT = new String[]{".java", ".Java", ".JAVA"};

    /**
     * trace depth for stack trace getting
     */
    private static final int STACK_TRACE_PICKUP_POINT = 2;

    /**
     * set global describation level<br>
     * default log level is {@link #ALL}
     *
     * @param level log level, clamped to {@link #ALL} .. {@link #NOT_OUTPUT}
     */
    public static void setLogLevel(int level) {
        // Out-of-range values are clamped rather than rejected, e.g. -3 becomes ALL and 9 becomes
        // NOT_OUTPUT.
        if (level < Logging.ALL) {
            level = Logging.ALL;
        }
        sLogLevel = Logging.NOT_OUTPUT < level ? Logging.NOT_OUTPUT : level;
    }

    /**
     * current describation level<br>
     *
     * @return 現在のLogレベル
     */
    public static int getLogLevel() {
        return Logging.sLogLevel;
    }

    /**
     * set global describation availability
     *
     * @param active output describation -> true
     */
    public static void setLogActive(boolean active) {
        Logging.sLogActive = active;
    }

    /**
     * global describation availability
     *
     * @return active output describation -> true
     */
    public static boolean isLogActive() {
        return Logging.sLogActive;
    }

    private static String getDebugInfo() {
        // Frame 0 is getDebugInfo, frame 1 the v/d/i/w/e wrapper and frame 2 the caller, which is
        // why STACK_TRACE_PICKUP_POINT is 2.
        StackTraceElement[] stacks = (new Exception()).getStackTrace();
        String msgBase = "";
        // A short trace yields an empty prefix, so the message is logged unchanged.
        if (Logging.STACK_TRACE_PICKUP_POINT < stacks.length) {
            StackTraceElement ste = stacks[STACK_TRACE_PICKUP_POINT];
            String className = ste.getFileName();
            if (className != null) {
                for (String ext : ERASE_EXT) {
                    int pos = className.indexOf(ext);
                    // pos > 0 keeps a file name that starts with the extension intact.
                    if (pos > 0) {
                        className = className.substring(0, pos);
                        break;
                    }
                }
            }
            String methodName = ste.getMethodName();
            int lineNum = ste.getLineNumber();

            className = (className != null) ? className : "**";
            methodName = (methodName != null) ? methodName : "**";

            // Line numbers are not positive when the frame has no line info, giving "Name.method(
            // ):  ".
            if (lineNum > 0) {
                msgBase = className + "." + methodName + "(" + lineNum + "):  ";
            } else {
                msgBase = className + "." + methodName + "( ):  ";
            }
        }
        return msgBase;
    }

    public static void v(String logtag, String msg) {
        // Both checks sit before getDebugInfo so no stack trace is built for suppressed messages.
        if (Logging.sLogActive && Logging.sLogLevel <= Logging.VERBOSE) {
            String addMsg = getDebugInfo() + msg;
            Log.v(logtag, addMsg);
        }
    }

    public static void d(String logtag, String msg) {
        if (Logging.sLogActive && Logging.sLogLevel <= Logging.DEBUG) {
            String addMsg = getDebugInfo() + msg;
            Log.d(logtag, addMsg);
        }
    }

    public static void i(String logtag, String msg) {
        if (Logging.sLogActive && Logging.sLogLevel <= Logging.INFO) {
            String addMsg = getDebugInfo() + msg;
            Log.i(logtag, addMsg);
        }
    }

    public static void w(String logtag, String msg) {
        if (Logging.sLogActive && Logging.sLogLevel <= Logging.WARNING) {
            String addMsg = getDebugInfo() + msg;
            Log.w(logtag, addMsg);
        }
    }

    public static void e(String logtag, String msg) {
        if (Logging.sLogActive && Logging.sLogLevel <= Logging.ERROR) {
            String addMsg = getDebugInfo() + msg;
            Log.e(logtag, addMsg);
        }
    }
}
