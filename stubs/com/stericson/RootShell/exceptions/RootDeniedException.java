// Stand-in written for this project: replaces the RootShell library (not available from a
// registry) with only the members the program calls.
package com.stericson.RootShell.exceptions;

/** Thrown when su starts but does not give a shell running as uid 0. */
public class RootDeniedException extends Exception {
    private static final long serialVersionUID = 1L;

    public RootDeniedException(String message) {
        super(message);
    }
}
