/*
 * Collects root-related facts into a CheckResult: where su lives and whether root is granted, su's
 * rights, owner and version, the SELinux mode, PATH, the output of id, and which of busybox,
 * toybox and toolbox exist. check runs these steps in order. Command queries share one RootShell
 * shell, which getResultForCmd opens lazily as a root shell only if access was granted first. All
 * shells are closed at the end, so each check call starts over.
 */
package org.norberix.root_checker.utils

import android.os.Build
import android.util.Log
import com.stericson.RootShell.RootShell
import com.stericson.RootShell.exceptions.RootDeniedException
import com.stericson.RootShell.execution.Command
import com.stericson.RootShell.execution.Shell
import java.io.IOException
import java.util.concurrent.TimeoutException

class CheckTask(notAvailable: String) {
    private val mCheckResult = CheckResult(notAvailable)
    private var mShell: Shell? = null
    private var mRootAccess = false

    fun check(): CheckResult {
        // mCheckResult is kept across calls, so a field this run does not set keeps its value from
        // an earlier call.
        mRootAccess = false
        mShell = null
        Shell.isTriedToStart = false

        // findBinary returns the directories that hold su; an empty list means su was not found,
        // and access is then recorded as false.
        val suPath = RootShell.findBinary("su")
        if (suPath.isNotEmpty()) {
            mCheckResult.setSuPath(suPath)
            if (RootShell.isAccessGiven()) {
                mCheckResult.mAccess = true
                // This flag decides whether the later file and command queries run as root.
                mRootAccess = true
            } else {
                mCheckResult.mAccess = false
            }
        } else {
            mCheckResult.mAccess = false
        }

        if (suPath.isNotEmpty()) {
            checkSu(suPath)
        }

        try {
            mCheckResult.setPath(RootShell.getPath())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Only the first output line of id is stored; every command here uses the same id 0x0b.
        mCheckResult.setUidgid(getResultForCmd(mRootAccess, "id", 0x0b))
        checkUtil()

        try {
            RootShell.closeAllShells()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return mCheckResult
    }

    private fun checkSu(suPath: List<String>) {
        var strVal: String?
        mCheckResult.setSuPath(suPath)
        // Only the first directory where su was found is inspected.
        val attr = FileAttr(mRootAccess, suPath[0] + "/su")
        val rights = attr.filePermissions
        if (rights != null) {
            // Joins the three permission groups, e.g. rwx + r-x + r-x gives rwxr-xr-x.
            strVal = (rights.userPermissions + rights.groupPermissions
                    + rights.otherPermissions)
            mCheckResult.setSuAccess(strVal)
            strVal = attr.owner + ":" + attr.group
            mCheckResult.setSuOwner(strVal)
        }

        strVal = getResultForCmd(mRootAccess, suPath[0] + "/su --version", 0x0b)
        // The version is stored only when a non-empty first line came back.
        if (!strVal.isNullOrEmpty()) {
            mCheckResult.setSuVersion(strVal)
        }

        strVal = getResultForCmd(mRootAccess, "getenforce", 0x0b)
        // Stored even when null, e.g. when getenforce printed nothing.
        mCheckResult.setSePolicy(strVal)
    }

    private fun checkUtil() {
        val utils = UnixUtils()
        utils.addBox(mRootAccess, UnixUtils.BUSYBOX, RootShell.findBinary("busybox"))
        // toybox is probed only on Android 6.0 (API 23) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            utils.addBox(mRootAccess, UnixUtils.TOYBOX, RootShell.findBinary("toybox"))
        }
        utils.addBox(mRootAccess, UnixUtils.TOOLBOX, RootShell.findBinary("toolbox"))
        mCheckResult.setUnixUtils(utils)
    }

    /**
     * Runs command on the shared shell, blocks the caller until it finishes, and returns its first
     * non-empty output line, or null when there is no output or a caught error occurs. The shell
     * is opened on first use with that call's access flag and then reused, so the access argument
     * of later calls has no effect.
     */
    private fun getResultForCmd(access: Boolean, command: String, id: Int): String? {
        // A one-slot array lets the anonymous Command write the result back from its output
        // callback.
        val firstLine = arrayOfNulls<String>(1)
        var cmd: Command
        try {
            if (mShell == null) {
                mShell = RootShell.getShell(access)
            }
            cmd = object : Command(id, command) {
                override fun commandOutput(pId: Int, line: String) {
                    // Keeps the first non-empty line; an empty first line is replaced by a later
                    // one.
                    if (firstLine[0].isNullOrEmpty()) {
                        firstLine[0] = line
                    }
                    Log.d(TAG, "$command result: $line")
                    super.commandOutput(pId, line)
                }
            }
            // If no shell was obtained, the command never runs and null is returned.
            if (mShell != null) {
                mShell!!.add(cmd)
                // block until the shell reports the command as finished
                synchronized(cmd) { while (!cmd.isFinished) (cmd as Object).wait() }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        } catch (e: RootDeniedException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return firstLine[0]
    }

    companion object {
        internal val TAG = CheckTask::class.java.simpleName
    }
}
