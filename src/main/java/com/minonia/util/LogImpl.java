package com.minonia.util;

import android.util.Log;

/**
 * The app's log: format strings with arguments, written to android.util.Log.
 */
public class LogImpl {
    public void d(String tag, String format, Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public void e(String tag, String format, Object... args) {
        Log.e(tag, args.length == 0 ? format : String.format(format, args));
    }
}
