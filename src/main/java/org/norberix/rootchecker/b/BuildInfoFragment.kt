/*
 * Lists the key/value pairs from BuildInfo.getBuildInfo as rows in a card and offers the same data
 * as text. A long press on the card, or any item in the overflow popup, copies the formatted text
 * to the clipboard and shows a Snackbar. onRelease shares that text, followed by the app name and
 * share text, through a chooser. Both text paths call formatBuildInfo, which reads the build info
 * again instead of using the rows.
 */
package org.norberix.rootchecker.b

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.app.ShareCompat

import com.google.android.material.snackbar.Snackbar

import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.BaseFragment
import org.norberix.rootchecker.Logger
import org.norberix.rootchecker.ResourceIds
import org.norberix.rootchecker.utils.AppUtils
import org.norberix.rootchecker.utils.BuildInfo
import org.norberix.rootchecker.utils.Stopwatch

class BuildInfoFragment : BaseFragment(), View.OnClickListener {
    init {
        Logger.debug(TAG, "constructor")
    }

    /**
     * Created in onCreate before super runs; being lateinit, any read before onCreate throws.
     */
    private lateinit var perfCounter: Stopwatch
    /**
     * Set in onAttach only when the context is an Activity; onRelease uses it with !! and throws
     * if it was never set.
     */
    private var hostActivity: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        perfCounter = Stopwatch(TAG)
        super.onCreate(savedInstanceState)


    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.debug(TAG, "onAttach")
        if( context is Activity ){
            hostActivity = context
            Logger.debug(TAG, "activity non null")
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.build_info, container, false)
        val info = BuildInfo.getBuildInfo()
        val layout = view.findViewById<LinearLayout>(R.id.buildInfoLayout)

        // One row per entry, added in the iteration order of the returned map.
        for ((key, value) in info) {
            // With a null parent, the layout attributes on list_item's root are not applied; the
            // SuppressLint on this method covers that.
            val row = inflater.inflate(R.layout.list_item, null)
            row.findViewById<TextView>(ResourceIds.Id.labelTextView).text = key
            row.findViewById<TextView>(ResourceIds.Id.valueTextView).text = value
            layout.addView(row)
        }
        val overflowMenu = view.findViewById<View>(R.id.build_overflow_menu)
        overflowMenu.setOnClickListener(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cardView = view.findViewById<CardView>(ResourceIds.Id.buildCardView)
        // The card passes itself as the anchor, and its id matches the buildCardView branch in
        // copyToClipboard.
        cardView.setOnLongClickListener { v -> copyToClipboard(this@BuildInfoFragment, v) }
    }

    override fun onRelease() {
        // Layout is the formatted block, a newline, the app name, a space, then the share text.
        val shareText = formatBuildInfo() + "\n" + AppUtils.appName() + " " +AppUtils.shareText(activity)
        ShareCompat.IntentBuilder.from(hostActivity!!)
                .setText(shareText)
                .setSubject(AppUtils.appName())
                .setType("text/*")
                .startChooser()

        Logger.debug(TAG, "FAB CLICKED")
    }

    override fun onClick(view: View) {
        if (view.id == R.id.build_overflow_menu) {
            // activity!! throws if the fragment is detached when the click arrives.
            val popup = PopupMenu(activity!!, view)
            popup.inflate(R.menu.card_options)
            popup.show()
            popup.setOnMenuItemClickListener(OverflowMenuCallback(this, view))
        }
    }


    private class OverflowMenuCallback(private val fragment: BuildInfoFragment, private val anchor: View) : PopupMenu.OnMenuItemClickListener {

        /**
         * The chosen item is ignored; the anchor is the overflow button, so every item copies.
         */
        override fun onMenuItemClick(item: MenuItem): Boolean  = copyToClipboard(fragment, anchor)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = "BUILD_INFO_FRAGMENT"

        private fun formatBuildInfo(): String {
            val info = BuildInfo.getBuildInfo()
            val sb = StringBuilder()
            for ((key, value) in info) {
                // Null or empty values produce no line.
                if (value != null && value.isNotEmpty()) {
                    // The key is left-justified and padded to 15 characters, and %n is the
                    // platform line separator. "MODEL" and "X" give "MODEL", ten spaces, a space
                    // and a newline, then a tab, " X ", and a newline.
                    val line = String.format("%1\$-15s %n" + '\t' + " %2\$s %n", key, value)
                    sb.append(line)
                }
            }
            return sb.toString()
        }

        fun copyToClipboard(fragment: BuildInfoFragment, anchor: View): Boolean {
            when (anchor.id) {
                R.id.buildCardView,
                R.id.build_overflow_menu -> {
                    val buildInfo = formatBuildInfo()
                    // The cast is to a non-null ClipboardManager, so a detached fragment, with a
                    // null activity, makes it throw.
                    val clipBoard = fragment.activity?.application?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("simple text", buildInfo)
                    clipBoard.setPrimaryClip(clip)
                    // The Snackbar attaches through the anchor view; its action has a null
                    // listener.
                    Snackbar.make(anchor, "Copied to clipboard", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show()
                    return true
                }
                else -> {
                    // Any other view id leaves the clipboard untouched and reports the event as
                    // not handled.
                    return false
                }
            }
        }
    }
}
