/*
 * Builds a device root report in one coroutine and publishes it through LiveData. check searches
 * for su with ToolFinder and, if found, asks RootShell whether access is granted, then fills
 * SuDetails from FileInfoParser, su --version and getenforce. It then records PATH, the id output
 * and which of busybox, toybox and toolbox exist, closes the shells and posts the result. Every
 * command between the first setRootMode call and the final close shares the same executor.
 */
package org.norberix.rootchecker.checks

import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.stericson.RootShell.RootShell
import org.norberix.rootchecker.Logger

class RootInfoViewModel : ViewModel() {
    val checkingLiveData = MutableLiveData<Boolean>()
    val statusLiveData = MutableLiveData<RootCheckResult>()

    val tag = "RootInfoViewModel"
    private val tools = ToolFinder()

    fun check() {
        // Runs on the main dispatcher, so the closing LiveData writes can assign value directly.
        GlobalScope.launch(Dispatchers.Main) {
            tools.setRootMode(true)
            val result = RootCheckResult()

            Logger.debug(tag, "check")

            val searchResult = tools.findFiles("su")
            result.hasAccess = !searchResult.isEmpty()
            if (!result.hasAccess) {
                result.hasAccess = false
            } else if (searchResult.isNotEmpty()) {
                // Uses the list's toString, e.g. "[/system/xbin/su]", so every match appears.
                result.suPath = searchResult.toString()
                result.suAvailable = true
                tools.setRootMode(true)

                tools.rooted = RootShell.isAccessGiven()
                result.hasAccess = tools.rooted
                // Later commands run as root only if access was granted.
                tools.setRootMode(result.hasAccess)

                // Check access
                with (tools) {
                    val suDetails = SuDetails(searchResult)

                    val fileInfo = FileInfoParser(this, searchResult[0])
                    with (fileInfo) {
                        fileEntry?.let {
                            // Concatenates the three triplets, e.g. "rwsr-xr-x".
                            suDetails.suAccess = it.userPermissions + it.groupPermissions + it.otherPermissions
                            suDetails.suOwner = ownerName + ":" + groupName
                        }
                    }
                    val verResult = shell.execute(searchResult[0] + " --version")
                    val s1 = if (verResult.stdout.isNotEmpty()) verResult.stdout[0] else null
                    if (s1 != null && !s1.isEmpty()) {
                        suDetails.suVersion = s1
                    }
                    val out = shell.execute("getenforce").stdout
                    // Falls back to "enforce" when getenforce prints nothing.
                    suDetails.sePolicy = if (out.isNotEmpty()) out[0] else "enforce"

                    result.suDetails = suDetails
                }
            }

            // One PATH entry per line; empty when PATH is unset.
            result.envPath = tools.paths?.reduce { a, b -> "$a\n$b" } ?: ""
            with (tools.shell.execute("id")) {
                result.uid = if (success) stdout[0] else "error"
            }

            with (tools) {
                val toolSelection = ToolSelection(tools)
                toolSelection.addTool(ToolSelection.BUSY_BOX, tools.findFiles("busybox"))
                // Toybox is searched only on API 23 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    toolSelection.addTool(ToolSelection.TOY_BOX, tools.findFiles("toybox"))
                }
                toolSelection.addTool(ToolSelection.TOOL_BOX, tools.findFiles("toolbox"))

                result.utils = toolSelection
            }

            // Close the root shell
            val executor = tools.shell
            Logger.debug(executor.tag, "closeshell: " + executor.shell)
            RootShell.closeAllShells()
            executor.shell?.close()
            executor.shell = null

            // This is the only place checkingLiveData is written.
            checkingLiveData.value = false
            statusLiveData.value = result
        }
    }
}
