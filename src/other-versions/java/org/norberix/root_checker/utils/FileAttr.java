/*
 * Reads the owner, group and permission bits of one path by running a long listing through a
 * RootShell shell, as root when suAvailable is true. The constructor blocks. It queues the command
 * and commandWait loops until it finishes, while commandOutput parses each line into the fields
 * the getters return. Failures are swallowed, so the getters return null when nothing parsed.
 */
package org.norberix.root_checker.utils;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.util.Locale;

public class FileAttr {

    private String owner;
    private String group;
    private Permissions permissions;

    FileAttr(boolean suAvailable, String file) {
        getFilePermissionsSymlinks(suAvailable, file);
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    @SuppressWarnings("WeakerAccess")
    private void getFilePermissionsSymlinks(boolean suAvailable, String file) {
        try {
            // Id 112 tags this command's lines. The command holds several alternative listings of
            // the file, so more than one line may match, and found lets the first line that yields
            // permissions win.
            Command command = new Command(112, false, "ls -l " + file, "busybox ls -l " + file, "/system/bin/failsafe/toolbox ls -l " + file, "toolbox ls -l " + file) {
                boolean found = false;

                @Override
                public void commandOutput(int id, String line) {
                    if (id == 112 && !found) {
                        String symlink = "";
                        String[] lineSplitSpace = line.split("\\s+");
                        // Only long-format lines are parsed, meaning lines whose first column is
                        // ten mode characters such as "-rwxr-xr-x". Headers and error text are
                        // skipped.
                        if (lineSplitSpace[0].length() == 10) {
                            try {
                                String[] lineSplit = line.split(" ");
                                // A symlink line ends in "name -> target", so "su -> /sbin/su"
                                // gives "/sbin/su".
                                if (lineSplit[lineSplit.length - 2].equals("->")) {
                                    symlink = lineSplit[lineSplit.length - 1];
                                }
                            } catch (Exception ignore) {
                            }

                            try {
                                permissions = getPermissions(line);
                                if (permissions != null) {
                                    permissions.setSymlink(symlink);
                                    found = true;
                                }
                            } catch (Exception ignore) {
                            }

                            // Owner and group come from the third and fourth columns, so
                            // "-rwxr-xr-x 1 root shell" gives root and shell. They are set even if
                            // the mode failed to parse, so a later line can replace them.
                            owner = lineSplitSpace[2];
                            group = lineSplitSpace[3];
                        }
                    }
                    super.commandOutput(id, line);
                }
            };
            RootShell.getShell(suAvailable).add(command);
            commandWait(RootShell.getShell(suAvailable), command);
        } catch (Exception ignore) {
        }
    }

    @SuppressWarnings({"WeakerAccess", "deprecation"})
    private Permissions getPermissions(String line) {
        String[] lineTok = line.split(" ");
        String permissionsString = lineTok[0];
        if (permissionsString.length() == 10) {
            // Only regular files, directories and symlinks with valid owner read and write
            // characters are accepted. Anything else returns null.
            if (permissionsString.charAt(0) == '-' || permissionsString.charAt(0) == 'd' || permissionsString.charAt(0) == 'l') {
                if (permissionsString.charAt(1) == '-' || permissionsString.charAt(1) == 'r') {
                    if (permissionsString.charAt(2) == '-' || permissionsString.charAt(2) == 'w') {
                        Permissions permissions = new Permissions();
                        permissions.setType(permissionsString.substring(0, 1));
                        permissions.setUserPermissions(permissionsString.substring(1, 4));
                        permissions.setGroupPermissions(permissionsString.substring(4, 7));
                        permissions.setOtherPermissions(permissionsString.substring(7, 10));

                        // The digits are joined and parsed as a decimal int that reads like an
                        // octal mode: "-rwsr-xr-x" gives "4755", which becomes 4755, and
                        // "-rw-r--r--" gives "0644", which becomes 644.
                        permissions.setPermissions(Integer.parseInt(
                                parseSpecialPermissions(permissionsString)
                                        + ""
                                        + parsePermissions(permissions.getUserPermissions())
                                        + ""
                                        + parsePermissions(permissions.getGroupPermissions())
                                        + ""
                                        + parsePermissions(permissions.getOtherPermissions())));
                        return permissions;
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    private int parseSpecialPermissions(String permissions) {
        int special = 0;
        if (Character.toLowerCase(permissions.charAt(3)) == 's') {
            special += 4;
        }
        if (Character.toLowerCase(permissions.charAt(6)) == 's') {
            special += 2;
        }
        if (Character.toLowerCase(permissions.charAt(9)) == 't') {
            special += 1;
        }
        return special;
    }

    @SuppressWarnings({"WeakerAccess", "deprecation"})
    private int parsePermissions(String permissionsString) {
        int permissions = 0;
        String perm = permissionsString.toLowerCase(Locale.US);
        if (perm.charAt(0) == 'r') {
            permissions += 4;
        }
        if (perm.charAt(1) == 'w') {
            permissions += 2;
        }
        if (perm.charAt(2) == 'x' || perm.charAt(2) == 's' || perm.charAt(2) == 't') {
            permissions += 1;
        }
        return permissions;
    }

    @SuppressWarnings({"WeakerAccess", "SynchronizeOnNonFinalField"})
    private void commandWait(Shell shell, Command cmd) {
        while (! cmd.isFinished()) {
            synchronized (cmd) {
                try {
                    if (! cmd.isFinished()) {
                        cmd.wait(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (! cmd.isExecuting() && ! cmd.isFinished()) {
                if (! shell.isExecuting && ! shell.isReading) {
                    Exception e = new Exception();
                    e.setStackTrace(Thread.currentThread().getStackTrace());
                    e.printStackTrace();
                } else if (shell.isExecuting && ! shell.isReading) {
                    Exception e = new Exception();
                    e.setStackTrace(Thread.currentThread().getStackTrace());
                    e.printStackTrace();
                } else {
                    Exception e = new Exception();
                    e.setStackTrace(Thread.currentThread().getStackTrace());
                    e.printStackTrace();
                }
            }
        }
    }

    public Permissions getFilePermissions() {
        return permissions;
    }
}
