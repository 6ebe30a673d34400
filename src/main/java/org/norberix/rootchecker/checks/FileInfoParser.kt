/*
 * Runs ls -l on one path through the ToolFinder's shell and turns the output's first line into a
 * Permissions object plus owner and group names. All parsing happens in the constructor, so the
 * read-only properties are set, or left null, as soon as the object exists. parseListing tries
 * several ls variants, extracts any symlink target and hands the line to parseLine, which splits
 * the mode string into triplets and builds a numeric mode through permissionBits.
 */
package org.norberix.rootchecker.checks

import org.norberix.rootchecker.Logger
import org.norberix.rootchecker.utils.Permissions
import java.util.Locale

class FileInfoParser
/**
 * Constructs the File Listing Parser and parses the file listing
 */
(private val rootTools: ToolFinder, file: String) {
    private val tag = "FileAttr"
    var fileEntry: Permissions? = null
        private set
    var ownerName: String? = null
        private set
    var groupName: String? = null
        private set

    init {
        parseListing(file)
    }

    private fun parseListing(file: String) {
        val cmdStrings = arrayOf("ls -l $file", "busybox ls -l $file", "/system/bin/failsafe/toolbox ls -l $file", "toolbox ls -l $file")

        // The loop does not stop on success: every command whose line passes the mode-length check
        // reassigns fileEntry, so the last such command decides the result.
        for (command in cmdStrings) {
            Logger.debug(tag, "cmd: $command")
            val out = rootTools.shell.execute(command)
            Logger.debug(tag, "out: ${out.stdout}")
            if (!out.success || out.stdout.isEmpty())
                continue

            val listing = out.stdout[0]
            val segments = listing.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The first field must be a ten-character mode such as "-rwsr-xr-x"; error text is
            // skipped.
            if (segments.isEmpty() || segments[0].length != 10)
                continue

            var symlink = ""
            try {
                // A line ending "su -> /sbin/su" yields "/sbin/su"; a one-token line throws and
                // leaves symlink empty.
                val symsplit = listing.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (symsplit[symsplit.size - 2] == "->") {
                    symlink = symsplit[symsplit.size - 1]
                }
            } catch (ignored: Exception) {
            }

            try {
                fileEntry = parseLine(listing)
                fileEntry?.let {
                    it.symlink = symlink
                    ownerName = segments[2]
                    groupName = segments[3]
                }
            } catch (ignored: Exception) {
            }

        }
    }

    companion object {

        /**
         * Parse a single line of file listing output.
         *
         * @param listing
         * The listing (from toolbox or busybox ls) - just the single line
         * for this file
         * @return A Permissions object (which can be incomplete) or null if we
         * couldn't successfully parse the response
         */
        private fun parseLine(listing: String): Permissions? {
            val segments = listing.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
            val perms = segments[0]

            // Accepts only types '-', 'd' or 'l' with expected characters in the user read and
            // write positions; anything else gives null.
            if (perms.length != 10 || perms[0] != '-' && perms[0] != 'd' && perms[0] != 'l' || perms[1] != '-' && perms[1] != 'r' || perms[2] != '-' && perms[2] != 'w') {
                return null
            }

            with (Permissions()) {
                type = perms.substring(0, 1)
                userPermissions = perms.substring(1, 4)
                groupPermissions = perms.substring(4, 7)
                otherPermissions = perms.substring(7, 10)

                // Special bits: setuid (4), setgid (2), sticky (1)
                var num = 0
                if (perms[3] in "sS") {
                    num += 4
                }
                if (perms[6] in "sS") {
                    num += 2
                }
                if (perms[9] in "tT") {
                    num++
                }
                // Digits are joined as text and read as decimal: "-rwsr-xr-x" gives 4755, while
                // "-rwxr-xr-x" gives "0755", stored as 755.
                permissions = (num.toString() + permissionBits(userPermissions) + permissionBits(groupPermissions) + permissionBits(otherPermissions)).toInt()
                return this
            }

        }

        private fun permissionBits(shortPermission: String?): Int {
            var value = 0
            shortPermission?.toLowerCase(Locale.US)?.let {
                value += (if (shortPermission[0] == 'r') 4 else 0)
                value += (if (shortPermission[1] == 'w') 2 else 0)
                // Tests the original string, not the lowercased copy, so uppercase S or T adds
                // nothing: "rws" is 7, "rwS" is 6; null input returns 0.
                value += (if (shortPermission[2] == 'x' || shortPermission[2] == 's' || shortPermission[2] == 't') 1 else 0)
            }
            return value
        }
    }

}
