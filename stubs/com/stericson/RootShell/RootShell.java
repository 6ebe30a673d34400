// Stand-in written for this project: replaces the RootShell library (not available from a
// registry) with only the members the program calls.
package com.stericson.RootShell;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/** Entry point: hands out the shared root ("su") and non-root ("sh") shells. */
public final class RootShell {
    private RootShell() {
    }

    /**
     * Returns the open shell for the mode, starting a new one if there is none or it has ended.
     * A root shell is only returned if "id" run in it reports uid=0.
     */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        return Shell.open(root);
    }

    /** True only if a root shell can be had and really runs as uid 0. */
    public static boolean isAccessGiven() {
        try {
            getShell(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Closes the shared root and non-root shells. */
    public static void closeAllShells() throws IOException {
        Shell.closeAll();
    }
}
