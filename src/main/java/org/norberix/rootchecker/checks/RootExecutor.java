/*
 * Runs one shell command at a time through a RootShell Shell and returns only its first output
 * line. setUseRoot opens the shell. If execute runs before that, no command is sent and the result
 * has empty output with success false. The shell is reopened only when the root mode changes. If a
 * root shell cannot be obtained, a non-root shell is opened instead. Any failure while a command
 * runs is rethrown unchecked.
 */
package org.norberix.rootchecker.checks;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import org.norberix.rootchecker.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Executor for the root check operations.
 */
public final class RootExecutor {
    /**
     * Null until the first setUseRoot call.
     */
    Shell shell;
    /**
     * After setUseRoot this can be false even if true was asked for, when the fallback shell was
     * used.
     */
    private boolean useRoot;
    final String tag;

    /**
     * exitCode is always 0 here, and runCommand always passes an empty err list. Only stdout and
     * success carry information.
     */
    public static final class ExecResult {
        final boolean success;
        private final List<String> err;
        final List<String> stdout;
        private final int exitCode;

        public ExecResult(List<String> out, List<String> err, boolean success) {
            this.stdout = out;
            this.err = err;
            this.exitCode = 0;
            this.success = success;
        }
    }

    /**
     * Executes the root commands and fetches whether the command executed.
     */
    public final ExecResult execute(String cmd) {
        return runCommand(cmd);
    }

    private ExecResult runCommand(String cmd) {
        try {
            Logger.debug(this.tag, "useRoot = " + this.useRoot + " shell = " + this.shell);
            ArrayList<String> out = new ArrayList<>();
            FirstLineCollector callback = new FirstLineCollector(out, cmd, new String[]{cmd});

            Shell shell = this.shell;
            if (shell != null) {
                shell.add(callback);
                // Block until the shell signals that the command has finished
                synchronized (callback) {
                    // The loop checks isFinished again after every wakeup, so a spurious wakeup
                    // cannot end the wait early.
                    while (!callback.isFinished()) {
                        callback.wait();
                    }
                }
            }

            // success is true only when at least one line came back. With no shell, out stays
            // empty and success is false.
            return new ExecResult(out, new ArrayList<>(), !out.isEmpty());
        } catch (Throwable thrown) {
            // This also covers an InterruptedException from wait, which escapes unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sets whether to use the root or not.
     */
    public final void setUseRoot(boolean useRoot) throws RootDeniedException, IOException, TimeoutException {
        // The shell is reopened when the mode changes or no shell exists yet. A first call
        // setUseRoot(true) opens a root shell, and a second call setUseRoot(true) keeps it. After
        // a fallback, useRoot is false, so a later call with true tries a root shell again.
        if (useRoot != this.useRoot || this.shell == null) {
            this.useRoot = useRoot;
            if (this.shell != null) {
                // The old shell is closed before it is replaced.
                this.shell.close();
            }

            try {
                this.shell = RootShell.getShell(useRoot);
            } catch (Exception e) {
                // Fall back to a non-root shell
                this.useRoot = false;
                // If this non-root attempt also fails, its exception propagates as declared.
                this.shell = RootShell.getShell(this.useRoot);
            }
        }
        Logger.debug(this.tag, "useRootOld = " + this.shell);
    }

    public RootExecutor() {
        this.tag = RootExecutor.class.getSimpleName();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so a checked exception passes through
        // without being declared. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)", which the compiler sees as a throw.
        throw (T) thrown;
    }

}
