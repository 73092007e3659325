/*
 * A thin static facade: every method forwards to android.util.Log at the matching level. Only
 * verbose and debug consult the debuggable flag that init sets; d and e are short aliases of debug
 * and error.
 */
package com.jalretia;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's log over android.util.Log. Messages may be null (e.g. an exception without one), so
 * they are passed on as text. Verbose and debug lines are written only by a debuggable build.
 */
public class Log {
    /**
     * Starts true, so verbose and debug lines are written until init runs.
     */
    private static boolean debuggable = true;

    public static void init(Context context) {
        // Taken from the application's flags; after this call, a non-debuggable build silences
        // verbose and debug.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void verbose(String tag, String msg) {
        if (debuggable) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (debuggable) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void exception(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
