/*
 * Collects just the first output line of a shell command into a list the caller owns. RootExecutor
 * passes in an empty list, queues this command and reads the list once the command has finished.
 */
package org.norberix.rootchecker.checks;

import com.stericson.RootShell.execution.Command;

import java.util.ArrayList;

/**
 * Callback to collect and output only the first line.
 */
public final class FirstLineCollector extends Command {
    final ArrayList<String> lines;
    final String command;

    FirstLineCollector(ArrayList<String> lines, String command, String[] commands) {
        super(commands);
        this.lines = lines;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
        // Later lines are dropped here, but every line still goes on to the base class below.
        if (this.lines.isEmpty()) {
            this.lines.add(line);
        }

        super.commandOutput(id, line);
    }
}
