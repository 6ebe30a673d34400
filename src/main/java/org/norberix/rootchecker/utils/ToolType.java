/*
 * Holds the integer codes 1 for BUSYBOX and 2 for TOYBOX, and VALUES lists both in that order.
 */
package org.norberix.rootchecker.utils;

public final class ToolType {
    private static final int[] VALUES;
    public static final int BUSYBOX;
    public static final int TOYBOX;

    protected ToolType() {
    }

    static {
        BUSYBOX = 1;
        TOYBOX = 2;
        VALUES = new int[]{BUSYBOX, TOYBOX};
    }
}
