/*
 * Tracks uptime milliseconds under a tag. getElapsedTime returns the time since its previous call,
 * or since creation, and restarts the mark.
 */
package org.norberix.root_checker.utils;

import android.os.SystemClock;

public class PerfCounter {
    private final String tag;

    public PerfCounter(String tag) {
        this.tag = tag;
    }

    private final long creationTime = SystemClock.uptimeMillis();

    public void printElapsed(String msg) {
    }

    private long getElapsedTime() {
        long temp = time;
        time = SystemClock.uptimeMillis();
        return time - temp;
    }

    private long time = creationTime;
}
