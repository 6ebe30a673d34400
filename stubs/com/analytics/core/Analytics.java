/*
 * Stand-in for the analytics service the app reports to (not available from a registry, and an
 * outside service that is not rebuilt here): it keeps the one call the program makes and sends
 * nothing.
 */
package com.analytics.core;

public final class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }
}
