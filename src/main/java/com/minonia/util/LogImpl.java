package com.minonia.util;

import android.util.Log;

/**
 * The app's log: format strings with arguments, written to android.util.Log. Debug lines are
 * written only while debug is enabled; a Throwable given as last argument is logged with its trace.
 */
public class LogImpl {
    private boolean debugEnabled = true;

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void d(String tag, String format, Object... args) {
        if (debugEnabled) {
            Log.d(tag, format(format, args), cause(args));
        }
    }

    public void debug(String tag, String format, Object... args) {
        d(tag, format, args);
    }

    public void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args), cause(args));
    }

    public void error(String tag, String format, Object... args) {
        e(tag, format, args);
    }

    public void warn(String tag, String format, Throwable t, Object... args) {
        Log.w(tag, format(format, args), t);
    }

    private static String format(String format, Object... args) {
        try {
            return args == null || args.length == 0 ? format : String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    private static Throwable cause(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }
}
