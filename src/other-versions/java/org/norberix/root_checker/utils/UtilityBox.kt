/*
 * Describes one found utility box: its directories and the attributes of its binary in the first
 * directory, read through FileAttr. The public constructor maps the box id to its name to build
 * that file path, and keeps the id for toString. The formatted getters render rights, owner:group
 * and the path list for display.
 */
package org.norberix.root_checker.utils

class UtilityBox {
    private val attr: FileAttr
    private var path: List<String>? = null
    private var mBox = 0

    val accessFormatted: String
        get() {
            val rights = attr.filePermissions
            // Empty when FileAttr could not read the permissions.
            return if (rights != null) {
                rights.userPermissions + rights.groupPermissions + rights.otherPermissions
            } else ""
        }

    val ownerFormatted: String
        get() = attr.owner + ":" + attr.group

    val pathsFormatted: String
        get() = if (path != null) path!!.toString() else ""

    /**
     * A box outside the three constants gives an empty name, so the path ends in a slash and
     * toString returns an empty string.
     */
    constructor(root: Boolean, box: Int, path: List<String>) : this(root, getBoxStr(box), path) {
        mBox = box
    }

    private constructor(root: Boolean, box: String, path: List<String>) {
        this.path = path
        this.attr = FileAttr(root, path[0] + "/" + box)
    }

    override fun toString(): String {
        return getBoxStr(mBox)
    }

    companion object {

        /**
         * Reverses getBoxStr; an unknown name gives 0, which matches no box bit.
         */
        fun getBoxFromStr(box: String): Int {
            var boxId = 0
            when (box) {
                "busybox" -> boxId = UnixUtils.BUSYBOX
                "toybox" -> boxId = UnixUtils.TOYBOX
                "toolbox" -> boxId = UnixUtils.TOOLBOX
            }
            return boxId
        }

        fun getBoxStr(box: Int): String {
            when (box) {
                UnixUtils.BUSYBOX -> return "busybox"
                UnixUtils.TOYBOX -> return "toybox"
                UnixUtils.TOOLBOX -> return "toolbox"
            }
            return ""
        }
    }

}
