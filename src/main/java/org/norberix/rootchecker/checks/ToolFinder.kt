/*
 * Locates executables by name through a shared RootExecutor that other checks also use. findFiles
 * runs stat, then ls, over a fixed directory list and finally stat over the PATH directories,
 * running each later pass only while nothing has been found. setRootMode switches the executor
 * between root and normal use, so it is called before searches that need root.
 */
package org.norberix.rootchecker.checks

import com.stericson.RootShell.exceptions.RootDeniedException
import org.norberix.rootchecker.Logger
import java.io.IOException
import java.util.concurrent.TimeoutException

class ToolFinder {
    private val tag = "RootTools"
    // Accessed by clients
    var shell = RootExecutor()
        private set
    var rooted = false

    private val searchDirs = arrayListOf("/system/bin/", "/system/xbin/",
            "/data/local/xbin/", "/data/local/bin/", "/sbin/",
            "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/")

    /**
     * Read from PATH on first access and cached; if PATH is unset it stays null and is read again
     * on each access.
     */
    var paths: List<String>? = null
        get() {
            if (field == null) {
                try {
                    field = System.getenv("PATH")?.split(":")
                    Logger.debug(tag, "paths: " + field)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return field
        }
        private set

    fun findFiles(name: String): ArrayList<String> {
        val matches = ArrayList<String>()

        fun searchPlaces(command: String, places: List<String>) {
            for (originalPath in places) {
                var path = originalPath
                // "/sbin" becomes "/sbin/", so both the command and the match string are directory
                // plus name.
                if (!path.endsWith("/")) {
                    path = "$path/"
                }
                val cmd = "$command $path$name"
                val result = shell.execute(cmd)
                Logger.debug(tag, "result: " + result.stdout)
                for (s in result.stdout) {
                    var foundPath: String? = null
                    // Accepts an ls line equal to the full path or a stat "File: " line containing
                    // the name.
                    if (s.trim() == path + name || s.contains("File: ") && s.contains(name)) {
                        val found = "found $cmd in $path$name"
                        System.out.print(found)
                        foundPath = path + name
                    }
                    foundPath?.let { matches.add(it) }
                }
            }
        }

        // An exception ends the stat pass early and falls through to ls; the ls and PATH passes
        // are not guarded.
        try {
            searchPlaces("stat", searchDirs)
        } catch (e: Exception) {
            Logger.debug("RootTools", "$name was not found, more information MAY be available with Debugging on.")
        }

        if (matches.isEmpty()) {
            searchPlaces("ls", searchDirs)
        }
        if (matches.isEmpty()) {
            // Fall back to the directories listed in PATH
            paths?.let { searchPlaces("stat", it) }
                    ?: return matches
        }
        return matches
    }

    @Throws(RootDeniedException::class, IOException::class, TimeoutException::class)
    fun setRootMode(rootMode: Boolean) {
        shell.setUseRoot(rootMode)
    }
}
