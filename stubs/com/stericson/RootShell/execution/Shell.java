// Stand-in written for this project: replaces the RootShell library (not available from a
// registry) with only the members the program calls (plus open/closeAll, used by RootShell).
package com.stericson.RootShell.execution;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeoutException;

/**
 * A long-running "su" or "sh" process. Added commands are written to its stdin one after
 * another; an end marker echoed after each command tells when it has finished.
 */
public class Shell {
    private static final long ROOT_CHECK_TIMEOUT_MS = 10_000;

    private static Shell rootShell;
    private static Shell plainShell;

    private final Process process;
    private final Writer stdin;
    private final BufferedReader stdout;
    private final String marker = "__rootshell_end_" + Long.toHexString(new Random().nextLong());
    private final Thread worker;
    // Guarded by queue.
    private final LinkedList<Command> queue = new LinkedList<>();
    private Command current;
    private volatile boolean closed;

    private Shell(String program) throws IOException {
        process = new ProcessBuilder(program).start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        final InputStream stderr = process.getErrorStream();
        Thread drainer = new Thread(() -> drain(stderr), "RootShell-stderr");
        drainer.setDaemon(true);
        drainer.start();
        worker = new Thread(this::work, "RootShell-" + program);
        worker.setDaemon(true);
        worker.start();
    }

    /** Returns the open shell for the mode, or starts one (checking uid 0 for root). */
    public static synchronized Shell open(boolean root)
            throws IOException, TimeoutException, RootDeniedException {
        Shell shell = root ? rootShell : plainShell;
        if (shell != null && shell.isAlive()) {
            return shell;
        }
        shell = new Shell(root ? "su" : "sh");
        if (root) {
            shell.checkRoot();
            rootShell = shell;
        } else {
            plainShell = shell;
        }
        return shell;
    }

    /** Closes the shared root and non-root shells. */
    public static void closeAll() throws IOException {
        Shell root;
        Shell plain;
        synchronized (Shell.class) {
            root = rootShell;
            plain = plainShell;
        }
        if (root != null) {
            root.close();
        }
        if (plain != null) {
            plain.close();
        }
    }

    /** Queues the command; the caller may then wait on it until isFinished() is true. */
    public Command add(Command command) {
        synchronized (command) {
            command.finished = false;
        }
        synchronized (queue) {
            if (!closed) {
                queue.addLast(command);
                queue.notifyAll();
                return command;
            }
        }
        // Closed shell: the command finishes at once, without output.
        finish(command);
        return command;
    }

    /** Ends the process and its threads. Unfinished commands are finished without more output. */
    public void close() throws IOException {
        synchronized (Shell.class) {
            if (rootShell == this) {
                rootShell = null;
            }
            if (plainShell == this) {
                plainShell = null;
            }
        }
        synchronized (queue) {
            closed = true;
            queue.notifyAll();
        }
        try {
            stdin.write("\nexit\n");
            stdin.flush();
        } catch (IOException ignored) {
            // already gone
        }
        try {
            stdin.close();
        } catch (IOException ignored) {
            // already gone
        }
        for (int i = 0; i < 100 && isRunning(); i++) {
            sleep(10);
        }
        process.destroy();
        for (Command command : takeUnfinished()) {
            finish(command);
        }
        if (Thread.currentThread() != worker) {
            try {
                worker.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void checkRoot() throws IOException, TimeoutException, RootDeniedException {
        final boolean[] uidZero = {false};
        Command check = new Command("id") {
            @Override
            public void commandOutput(int id, String line) {
                if (line.trim().startsWith("uid=0(")) {
                    uidZero[0] = true;
                }
            }
        };
        add(check);
        long deadline = System.currentTimeMillis() + ROOT_CHECK_TIMEOUT_MS;
        boolean finished;
        synchronized (check) {
            try {
                long left;
                while (!check.finished && (left = deadline - System.currentTimeMillis()) > 0) {
                    check.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            finished = check.finished;
        }
        if (!finished) {
            close();
            throw new TimeoutException("su did not answer within " + ROOT_CHECK_TIMEOUT_MS + " ms");
        }
        if (!uidZero[0]) {
            close();
            throw new RootDeniedException("su did not give a shell with uid 0");
        }
    }

    private boolean isAlive() {
        return !closed && isRunning();
    }

    private boolean isRunning() {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    // Worker thread: runs queued commands one after another until the shell ends.
    private void work() {
        try {
            while (true) {
                Command command;
                synchronized (queue) {
                    while (queue.isEmpty() && !closed) {
                        queue.wait();
                    }
                    if (closed) {
                        break;
                    }
                    command = queue.removeFirst();
                    current = command;
                }
                run(command);
                synchronized (queue) {
                    current = null;
                }
                finish(command);
            }
        } catch (IOException | InterruptedException e) {
            // the process has ended or its pipes broke
        }
        synchronized (queue) {
            closed = true;
        }
        process.destroy();
        for (Command command : takeUnfinished()) {
            finish(command);
        }
    }

    // Writes the command and an end marker, then hands stdout lines over until the marker.
    private void run(Command command) throws IOException {
        stdin.write(command.text());
        stdin.write("\necho " + marker + " $?\n");
        stdin.flush();
        String line;
        while ((line = stdout.readLine()) != null && !closed) {
            int at = line.indexOf(marker);
            if (at != 0) {
                deliver(command, at < 0 ? line : line.substring(0, at));
            }
            if (at >= 0) {
                return;
            }
        }
        throw new IOException("shell ended");
    }

    private static void deliver(Command command, String line) {
        try {
            command.commandOutput(command.id, line);
        } catch (RuntimeException e) {
            e.printStackTrace(); // a failing callback must not stop the shell
        }
    }

    private List<Command> takeUnfinished() {
        synchronized (queue) {
            List<Command> left = new ArrayList<>();
            if (current != null) {
                left.add(current);
                current = null;
            }
            left.addAll(queue);
            queue.clear();
            return left;
        }
    }

    // Marks the command finished and wakes its waiters.
    private static void finish(Command command) {
        synchronized (command) {
            command.finished = true;
            command.notifyAll();
        }
    }

    private static void drain(InputStream in) {
        byte[] buffer = new byte[4096];
        try {
            while (in.read(buffer) >= 0) {
                // stderr is discarded
            }
        } catch (IOException ignored) {
            // process ended
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // keep going; callers poll with a bound
        }
    }
}
