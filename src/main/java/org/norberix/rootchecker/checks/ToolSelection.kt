package org.norberix.rootchecker.checks

/**
 * Records which multi-call tool binaries were found, as one RootTool per kind plus a bit mask, and
 * renders them as text.
 */
class ToolSelection(private val rootTools: ToolFinder) {
    var selectionMask = 0
    var busyBoxTool: RootTool? = null
    var toyboxTool: RootTool? = null
    var toolboxTool: RootTool? = null

    fun addTool(selection: Int, paths: List<String>?): ToolSelection {
        if (paths != null && paths.isNotEmpty()) {
            val tool = RootTool(rootTools, selection, paths)
            when (selection) {
                BUSY_BOX -> busyBoxTool = tool
                TOY_BOX -> toyboxTool = tool
                TOOL_BOX -> toolboxTool = tool
            }
            // The constants are distinct bits, so busybox plus toolbox gives mask 5; null or empty
            // paths leave the mask and fields unchanged.
            selectionMask = selectionMask or selection
        }
        return this
    }

    fun describe(): String {
        var text = ""
        busyBoxTool?.let { text += it.toString() + "\n" }
        toyboxTool?.let { text += it.toString() + "\n" }
        toolboxTool?.let { text += it.toString() + "\n" }
        // Drops the trailing newline; returns an empty string when no tool was added.
        return if (text.length > 1) text.substring(0, text.length - 1) else text
    }

    companion object {
        const val BUSY_BOX = 1
        const val TOY_BOX = 2
        const val TOOL_BOX = 4
    }
}
