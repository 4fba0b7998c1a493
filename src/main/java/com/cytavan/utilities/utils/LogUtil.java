/*
 * Turns throwables into text and routes error messages. Both string helpers return "" for a null
 * throwable. Log.e sends every message to CrashLogUtil.trackEvent tagged with the tag and a
 * millisecond timestamp, and also to Android's logcat only when Flags.DEBUG() is true.
 */
package com.cytavan.utilities.utils;

import com.cytavan.utilities.constants.Flags;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
    private LogUtil() {}

    /////////////////////////////////////
    // THROWABLE UTILITIES
    /////////////////////////////////////

    public static String fullThrowableString(final Throwable t) {
        if (t == null) {
            return "";
        }
        // Joins the throwable's own description and its trace with " \n ". The trim drops the line
        // break that printStackTrace leaves at the end of the trace.
        return (t.toString() + " \n " + stackTraceToString(t)).trim();
    }

    public static String stackTraceToString(final Throwable t) {
        String stackTraceString = null;
        if (t != null) {
            final StringWriter errors = new StringWriter();
            // Writing into a StringWriter captures the whole trace, including any "Caused by"
            // sections, as text rather than printing it to stderr.
            t.printStackTrace(new PrintWriter(errors));
            stackTraceString = errors.toString();
        }
        return stackTraceString == null ? "" : stackTraceString;
    }

    /////////////////////////////////////
    // LOGS
    /////////////////////////////////////

    public static class Log {
        private Log() {}

        public static void d(final String tag, final String msg) {
            Flags.DEBUG();
        }

        public static void e(final String tag, final String msg) {
            // Builds a line such as "{NavUtil::1000} ERROR:x" for tag "NavUtil", a clock reading
            // of 1000 ms and message "ERROR:x". This runs whether or not debug is on.
            CrashLogUtil.trackEvent("{" + tag + "::" + System.currentTimeMillis() + "} " + msg, 2);
            if (Flags.DEBUG()) {
                android.util.Log.e(tag, msg);
            }
        }

        public static void i(final String tag, final String msg) {
            Flags.DEBUG();
        }

        public static void v(final String tag, final String msg) {
            Flags.DEBUG();
        }

        /**
         * Delegates to stackTraceToString, so a null throwable gives "".
         */
        public static String getStackTraceString(final Throwable t) {
            return stackTraceToString(t);
        }
    }
}
