package org.norberix.rootchecker;

import android.util.Log;

import c.d.b.d;

public final class Logger {
    /**
     * All work is in static methods; this instance holds no state.
     */
    public static final Logger instance = new Logger();
    /**
     * Defaults to false; while false, debug and error drop every message.
     */
    private static boolean enabled;

    private Logger() {
    }

    public static void debug(String tag, String s) {
        d.b(tag, "tag");
        d.b(s, "s");
        if (enabled) {
            Log.d(tag, s);
        }
    }

    public static void error(String tag, String s) {
        d.b(tag, "tag");
        d.b(s, "s");
        if (enabled) {
            Log.e(tag, s);
        }
    }
}
