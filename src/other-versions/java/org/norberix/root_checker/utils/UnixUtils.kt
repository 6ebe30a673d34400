/*
 * Records which of busybox, toybox and toolbox were found, keeping a UtilityBox for each and
 * setting a bit flag in mUtils. addBox stores the box and sets its bit together, so the has checks
 * and getBox agree. utilsStr lists the found boxes one per line.
 */
package org.norberix.root_checker.utils

class UnixUtils {
    private var mUtils = 0
    private var mBusy: UtilityBox? = null
    private var mToy: UtilityBox? = null
    private var mTool: UtilityBox? = null

    val utilsStr: String
        get() {
            var str = ""
            if( mBusy != null ){
                str += mBusy!!.toString() + "\n"
            }
            if( mToy != null ){
                str += mToy!!.toString() + "\n"
            }
            if( mTool != null ){
                str += mTool!!.toString() + "\n"
            }
            // Drops the trailing newline, e.g. busybox and toolbox give "busybox\ntoolbox"; if
            // nothing was found, the string stays empty.
            if( str.length > 1) {
                str = str.substring(0, str.length - 1)
            }
            return str
        }

    fun hasBusybox(): Boolean {
        return (mUtils and BUSYBOX) == BUSYBOX
    }

    fun hasToybox(): Boolean {
        return (mUtils and TOYBOX) == TOYBOX
    }

    fun hasToolbox(): Boolean {
        return (mUtils and TOOLBOX) == TOOLBOX
    }

    fun addBox(root: Boolean, box: Int, utilPath: List<String>?) {
        // A null or empty path list is ignored, so a missing tool leaves its bit clear.
        if( utilPath != null && !utilPath.isEmpty()){
            val utilityBox = UtilityBox(root, box, utilPath)
            when(box){
                BUSYBOX -> mBusy = utilityBox
                TOYBOX -> mToy = utilityBox
                TOOLBOX -> mTool = utilityBox
            }
            // A box value other than the three constants sets bits here but stores no UtilityBox.
            mUtils = mUtils or box
        }
    }

    fun getBox(box: Int): UtilityBox? {
        when(box){
            BUSYBOX -> return mBusy
            TOYBOX -> return mToy
            TOOLBOX -> return mTool
        }
        return null
    }

    companion object {
        /**
         * Each constant is a separate bit, so boxes combine in mUtils, e.g. busybox plus toolbox
         * gives 0x05.
         */
        const val BUSYBOX = 0x01
        const val TOYBOX = 0x02
        const val TOOLBOX = 0x04
    }
}
