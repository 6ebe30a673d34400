/*
 * Describes one toolbox-style tool found on the device, together with the paths where it was
 * found. File details come only from the first path, through a FileInfoParser. Permissions and
 * owner are given as plain strings, and both are empty when the list has no paths.
 */
package org.norberix.rootchecker.checks;

import org.norberix.rootchecker.utils.Permissions;

import java.util.List;

/**
 * Model encapsulating a root tool.
 *
 */
public final class RootTool {
    List<String> paths;
    private int type;
    private final FileInfoParser pathInfo;

    /**
     * Get the root tool permissions
     */
    public final String getPermissions() {
        FileInfoParser info = this.pathInfo;
        if (info != null) {
            Permissions permissions = info.getFileEntry();
            if (permissions != null) {
                // The three permission parts are joined with no separator; "rwx", "r-x" and "r-x"
                // give "rwxr-xr-x".
                return permissions.userPermissions + permissions.groupPermissions + permissions.otherPermissions;
            }
        }

        return "";
    }

    /**
     * Get the root tool owner group
     */
    public final String getOwnerGroup() {
        // Gives "owner:group", or an empty string when there was no path to inspect.
        return this.pathInfo != null ? pathInfo.getOwnerName() + ":" + pathInfo.getGroupName() : "";
    }


    public RootTool(ToolFinder rootTools, int type, List<String> path) {
        this(rootTools, path);
        this.type = type;
    }

    public String toString() {
        // Codes are the ToolSelection constants; any other code prints as "".
        return type != ToolSelection.TOY_BOX
                ? (type != ToolSelection.BUSY_BOX ? (type != ToolSelection.TOOL_BOX ? "" : "toolbox") : "busybox")
                : "toybox";
    }

    private RootTool(ToolFinder rootTools, List<String> paths) {
        this.paths = paths;
        // An empty path list leaves pathInfo null, and both getters then return "".
        this.pathInfo = this.paths.size() > 0 ? new FileInfoParser(rootTools, paths.get(0)) : null;
    }
}
