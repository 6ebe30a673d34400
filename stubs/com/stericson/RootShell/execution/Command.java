// Stand-in written for this project: replaces the RootShell library (not available from a
// registry) with only the members the program calls.
package com.stericson.RootShell.execution;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shell command. Subclasses override commandOutput to receive its stdout lines. When it has
 * finished, the shell sets it finished and calls notifyAll() on the command while holding its
 * monitor.
 */
public class Command {
    private static final AtomicInteger nextId = new AtomicInteger();

    final int id = nextId.incrementAndGet();
    private final String[] lines;
    // Guarded by this command's monitor; set by Shell.
    boolean finished;

    /** Each string is written to the shell as one line. */
    public Command(String... command) {
        this.lines = command == null ? new String[0] : command.clone();
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /** Called with each stdout line the command prints; id identifies this command. */
    public void commandOutput(int id, String line) {
    }

    String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                text.append('\n');
            }
            text.append(lines[i]);
        }
        return text.toString();
    }
}
