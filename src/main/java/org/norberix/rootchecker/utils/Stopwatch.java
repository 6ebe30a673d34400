/*
 * Records a label and a start time from uptimeMillis, a clock that does not count deep sleep.
 */
package org.norberix.rootchecker.utils;

import android.os.SystemClock;

public final class Stopwatch {
    private final String label;
    private final long startTime;
    private long lastLap;

    public Stopwatch(String label) {
        this.label = label;
        this.startTime = SystemClock.uptimeMillis();
        // The first lap is measured from the start time.
        this.lastLap = startTime;

    }
}
