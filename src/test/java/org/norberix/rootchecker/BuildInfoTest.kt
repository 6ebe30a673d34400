/*
 * Robolectric tests of the Build info tab. They cover its rows, copying its text by a long press
 * on the card or from the overflow popup, sharing it through the floating button, and how empty
 * Build fields are handled. openBuildTab launches the activity, drains the looper, selects tab 2
 * and drains again, so the tab's views exist before they are read. rows maps each row's label to
 * its value, and clip returns the clipboard's first item, or null when nothing has been copied.
 */
package org.norberix.rootchecker

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.utils.BuildInfo
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BuildInfoTest {
    private fun openBuildTab(): RootCheckerActivity {
        val activity = Robolectric.buildActivity(RootCheckerActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun rows(a: RootCheckerActivity): Map<String, String> {
        val layout = a.findViewById<LinearLayout>(R.id.buildInfoLayout)
        return (0 until layout.childCount).map { layout.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.labelTextView).text.toString() to
                    it.findViewById<TextView>(R.id.valueTextView).text.toString()
        }
    }

    private fun clip(a: RootCheckerActivity) = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun buildTabShowsOneRowPerEntryAndCopiesFromCardAndPopup() {
        val a = openBuildTab()
        val rows = rows(a)
        // Rows are compared to the BuildInfo entries by key set, so row order is not checked.
        assertEquals(BuildInfo.getBuildInfo().keys, rows.keys)
        assertEquals(Build.MODEL, rows["MODEL"])
        assertEquals(Build.VERSION.SDK_INT.toString(), rows["SDK_INT"])

        assertTrue(a.findViewById<View>(R.id.buildCardView).performLongClick())
        ShadowLooper.idleMainLooper()
        val copied = clip(a)!!
        // Each copied entry is the key padded to 15 characters, followed by a line holding a tab
        // and the value between spaces.
        assertTrue(copied.contains("MODEL".padEnd(15) + " \n\t ${Build.MODEL} \n"))
        assertEquals("Copied to clipboard",
                a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip()
        // The clipboard was cleared just before, so the equality below proves that the popup's
        // Copy wrote the same text again.
        a.findViewById<View>(R.id.build_overflow_menu).performClick()
        ShadowLooper.idleMainLooper()
        // Robolectric records the last popup window shown, and that popup's content is the menu
        // list.
        val list = shadowOf(a.application).latestPopupWindow.contentView as ListView
        assertEquals("Copy", list.adapter.getItem(0).toString())
        list.performItemClick(null, 0, 0)
        assertEquals(copied, clip(a))
    }

    @Test
    fun shareButtonOnBuildTabSharesTheFormattedText() {
        val a = openBuildTab()
        val fab = a.findViewById<FloatingActionButton>(R.id.share_fab)
        assertEquals(View.VISIBLE, fab.visibility)
        // The long press copies first, so clip(a) below holds the text that the share intent is
        // expected to carry.
        a.findViewById<View>(R.id.buildCardView).performLongClick()
        fab.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Root Checker Pro", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is the copied text, then a newline, a fixed app name and the app link
        // string.
        assertEquals(clip(a) + "\nRoot Checker Pro " + a.getString(R.string.share_app_link_pro),
                send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun formattedTextLeavesOutEmptyValuesWhileTheTabKeepsTheirRows() {
        // These Build fields are set before launch, so BuildInfo reads them when the tab is built.
        ShadowBuild.setTags("")
        ShadowBuild.setVersionCodename("")
        ShadowBuild.setRadioVersion("R-42")
        val a = openBuildTab()
        val rows = rows(a)
        assertEquals("", rows["TAGS"])
        assertEquals("", rows["CODENAME"])
        assertEquals("R-42", rows["RADIO"])

        a.findViewById<View>(R.id.buildCardView).performLongClick()
        val lines = clip(a)!!.split("\n")
        // Key lines are the non-empty lines that do not start with a tab; value lines start with
        // one.
        val keys = lines.filter { it.isNotEmpty() && !it.startsWith("\t") }.map { it.trim() }
        assertFalse("TAGS" in keys)
        assertFalse("CODENAME" in keys)
        assertEquals(rows.filterValues { it.isNotEmpty() }.keys, keys.toSet())
        // The value line comes right after its key and holds a tab, a space, the value and a
        // trailing space.
        assertEquals("\t R-42 ", lines[lines.indexOfFirst { it.trim() == "RADIO" } + 1])
    }
}
