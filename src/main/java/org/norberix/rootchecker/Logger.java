/*
 * Static logging helpers that reject a null tag or message, then pass it to Log.d or Log.e only
 * while the enabled flag is set.
 */
package org.norberix.rootchecker;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class Logger {
    public static final Logger instance = new Logger();
    /**
     * Starts false, so both helpers write nothing until the flag becomes true.
     */
    private static boolean enabled;

    private Logger() {
    }

    public static void debug(String tag, String s) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(s, "s");
        if (enabled) {
            Log.d(tag, s);
        }
    }

    public static void error(String tag, String s) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(s, "s");
        if (enabled) {
            Log.e(tag, s);
        }
    }
}
