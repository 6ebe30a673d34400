/*
 * Runs the Root info tab of RootCheckerActivity under Robolectric against this machine's real
 * shell, and checks what the cards show, copy and share against what that same shell reports
 * directly. The top-level helpers are also used by the other tests in this package: sh and onPath
 * compute expected values, startRootInfo and check drive the activity, and idle drains the main
 * looper. Posted work only reaches the views when that looper is idled, so check must finish
 * before any result row is read. copyFrom goes through the card's popup menu to the clipboard, and
 * rootFragment reaches the fragment whose view model holds the result.
 */
package org.norberix.rootchecker.checks

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.forgetFileProviderPaths
import org.norberix.rootchecker.RootCheckerActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.imageio.ImageIO

/** First line this machine's shell prints for cmd (null if none). */
internal fun sh(cmd: String): String? {
    // "sh -c" lets cmd use pipes such as "echo id | su". Stderr is discarded, so only standard
    // output is returned.
    val p = ProcessBuilder("sh", "-c", cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // readLines reads the whole stream before waitFor, so the child never stalls on a full pipe.
    // Lines after the first are dropped, and empty output gives null.
    return p.inputStream.bufferedReader().readLines().firstOrNull().also { p.waitFor() }
}

/**
 * PATH order is kept, and the tests depend on it when they compare path lists and the joined path
 * text.
 */
internal val pathDirs: List<String> = System.getenv("PATH").split(":")

/** What ToolFinder reports for a tool found only through PATH: every PATH entry holding it. */
internal fun onPath(name: String) = pathDirs.filter { File(it, name).exists() }.map { it.removeSuffix("/") + "/" + name }

/**
 * Runs every task queued on the main looper so far. Under Robolectric's paused looper, posted work
 * waits until this is called.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * setup() takes the activity through create, start, resume and first layout, and idle() then runs
 * what those steps posted, such as fragment transactions.
 */
internal fun startRootInfo(): RootCheckerActivity =
        Robolectric.buildActivity(RootCheckerActivity::class.java).setup().get().also { idle() }

internal fun RootCheckerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
internal fun RootCheckerActivity.visibility(id: Int) = findViewById<View>(id).visibility

/** Clicks Check or Recheck and idles the main looper until the result is shown. */
internal fun RootCheckerActivity.check(button: Int, whileRunning: () -> Unit = {}) {
    // The click runs its listener at once, so whileRunning sees the in-progress state before any
    // result is delivered.
    findViewById<View>(button).performClick()
    whileRunning()
    // The check finishes on another thread. The loop therefore alternates idling the looper, which
    // delivers posted results, with short sleeps, and stops after 30 seconds.
    val end = System.currentTimeMillis() + 30_000
    // The Recheck button becoming visible is the sign that the result has been shown.
    while (visibility(R.id.recheck_button) != View.VISIBLE && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(5)
    }
    // A last idle flushes updates posted in the same batch as the one that showed Recheck.
    idle()
    // If the deadline ran out first, the test fails here rather than at some unrelated row
    // assertion.
    assertEquals(View.VISIBLE, visibility(R.id.recheck_button))
}

/** Opens a card's overflow popup, taps its Copy item and returns the clipboard text. */
internal fun RootCheckerActivity.copyFrom(overflow: Int): String {
    // The click opens the card's popup, and idling lets it show so that Robolectric records it as
    // the latest popup window.
    findViewById<View>(overflow).performClick()
    idle()
    val list = shadowOf(application).latestPopupWindow.contentView as ListView
    // Item 0 is Copy. performItemClick needs a view, a position and an id, so the view is built
    // from the list's own adapter.
    list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
    idle()
    // primaryClip!! fails the test if nothing was copied.
    return getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
}

/**
 * The Root info fragment sits in a host fragment's child manager, so the children of every
 * top-level fragment are flattened. single() fails if there is not exactly one.
 */
internal fun RootCheckerActivity.rootFragment() = supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        .filterIsInstance<RootInfoFragment>().single()

@RunWith(RobolectricTestRunner::class)
class RootInfoTest {
    // The expected text of the Path row: each PATH entry on its own line, in order.
    private val path = pathDirs.joinToString("\n")

    @Test
    fun checkAndRecheckShowWhatThisMachinesShellAnswers() {
        // Expects a rooted host, meaning an su on PATH that answers as root.
        val a = startRootInfo()
        // While checking, Check is INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        a.check(R.id.check_button) {
            assertEquals(View.VISIBLE, a.visibility(R.id.progress_bar))
            assertEquals(View.INVISIBLE, a.visibility(R.id.check_button))
        }
        val su = onPath("su")
        assertEquals("Rooted", a.text(R.id.check_result_txt))
        assertEquals(a.getColor(R.color.green), a.findViewById<TextView>(R.id.check_result_txt).currentTextColor)
        assertEquals(R.drawable.root_passed, shadowOf(a.findViewById<ImageView>(R.id.check_result_img).drawable).createdFromResId)
        assertEquals("Access Granted", a.text(R.id.access_value))
        assertEquals("Su found", a.text(R.id.su_value))
        assertEquals(sh("echo id | su"), a.text(R.id.uid_value)) // id as the root shell answers it
        assertEquals("", a.text(R.id.utils_value))
        assertEquals(path, a.text(R.id.path_value))
        assertEquals(View.VISIBLE, a.visibility(R.id.su_cardView))
        // The su path row shows the list's toString form, such as "[/usr/bin/su]", with every PATH
        // entry that holds su.
        assertEquals(su.toString(), a.text(R.id.su_path_value))
        assertEquals(sh("${su[0]} --version"), a.text(R.id.su_version_value))
        // stat's %A gives a string like "-rwsr-xr-x" and %U:%G gives "user:group". The two are
        // split on the single space between them.
        val (mode, owner) = sh("stat -c '%A %U:%G' ${su[0]}")!!.split(" ")
        // The type character is dropped, so "-rwsr-xr-x" is shown as "rwsr-xr-x".
        assertEquals(mode.substring(1), a.text(R.id.su_permisiions_value))
        assertEquals(owner, a.text(R.id.su_owner_value))
        // If getenforce is missing or prints nothing, the card shows "enforce".
        assertEquals(sh("getenforce") ?: "enforce", a.text(R.id.su_sepolicy_value))
        // Expects no busybox on this machine, so its card stays hidden.
        assertEquals(View.GONE, a.visibility(R.id.busybox_cardView))

        // During a recheck, the details card, the su card and Recheck itself are GONE, while the
        // result view stays INVISIBLE.
        a.check(R.id.recheck_button) {
            assertEquals(View.VISIBLE, a.visibility(R.id.progress_bar))
            for (card in listOf(R.id.detailsCardView, R.id.su_cardView, R.id.recheck_button)) assertEquals(View.GONE, a.visibility(card))
            assertEquals(View.INVISIBLE, a.visibility(R.id.check_result_view))
        }
        assertEquals(View.INVISIBLE, a.visibility(R.id.progress_bar))
        for (v in listOf(R.id.check_result_view, R.id.detailsCardView, R.id.su_cardView)) assertEquals(View.VISIBLE, a.visibility(v))
        assertEquals("Rooted", a.text(R.id.check_result_txt))
        // After the recheck, the same result and su path are shown again.
        assertEquals(su.toString(), a.text(R.id.su_path_value))
    }

    @Test
    fun copyPutsTheCardsTextOnTheClipboard() {
        val a = startRootInfo()
        a.check(R.id.check_button)
        // Expected values are read back from the displayed rows, so this test only checks how the
        // copy is formatted.
        val su = a.text(R.id.su_path_value)
        // The su card copies one "Label: value" line per row, and every line ends in a newline,
        // the last one included.
        assertEquals("Path: $su\nVersion: ${a.text(R.id.su_version_value)}\nPermissions: ${a.text(R.id.su_permisiions_value)}\n" +
                "Owner: ${a.text(R.id.su_owner_value)}\nSELinux: ${a.text(R.id.su_sepolicy_value)}\n", a.copyFrom(R.id.su_overflow_menu))
        assertEquals("Copied to clipboard", a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // The details copy uses its own labels and the wording "su found". The Utils line stays
        // empty when no tool was found.
        assertEquals("Root Access: Access Granted\nSU: su found\nUID/GID: ${sh("echo id | su")}\nUtils: \nPath: $path\n",
                a.copyFrom(R.id.details_overflow_menu))
    }

    @Test
    fun shareSendsAPngOfTheStatusCard() {
        val a = startRootInfo()
        val fab = a.findViewById<FloatingActionButton>(R.id.share_fab)
        // The share button is hidden while checking and shown once a result exists.
        a.check(R.id.check_button) { assertTrue(fab.isOrWillBeHidden) }
        assertTrue(fab.isOrWillBeShown)
        // The tabs keep the result: back on Root info from another tab, the button is there again.
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        // Selects tab index 2, then goes back to index 0, the Root info tab.
        tabs.getTabAt(2)!!.select()
        tabs.getTabAt(0)!!.select()
        idle()
        assertTrue(fab.isOrWillBeShown)
        forgetFileProviderPaths()
        fab.performClick()
        idle()

        // Sharing starts a chooser that wraps an ACTION_SEND intent.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Screenshot", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(a.getString(R.string.share_app_link_pro), share.getStringExtra(Intent.EXTRA_TEXT))
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority is the package name plus ".provider", and the file is "screenshot.png"
        // under the files path.
        assertEquals("content://org.norberix.root_checker_pro.provider/files/screenshot.png", uri.toString())
        // The read grant lets the receiving app open the content URI.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The file behind that URI is a PNG as large as the status card.
        val card = a.findViewById<View>(R.id.root_status_cardView)
        // The file is read straight from filesDir. Matching its size to the card shows the image
        // was drawn from the card at its laid-out size.
        val png = ImageIO.read(File(a.filesDir, "screenshot.png"))
        assertEquals(card.width to card.height, png.width to png.height)
        // Sharing leaves the shown result in place.
        assertEquals(View.VISIBLE, a.visibility(R.id.recheck_button))
    }

    /** PATH cannot be changed for the app's shells, so busybox and toolbox are put into a PATH directory. */
    @Test
    fun checkShowsTheBusyboxCardAndSkipsAToolboxThatIsADirectory() {
        // The canonical forms of the directories searched before PATH. Leaving them out means the
        // chosen directory is reached only through PATH, so the expected paths equal onPath's.
        val fixed = listOf("/system/bin", "/system/xbin", "/data/local/xbin", "/data/local/bin", "/sbin",
                "/system/sd/xbin", "/system/bin/failsafe", "/data/local").map { File(it).canonicalFile }
        // first() throws if no directory qualifies. Requiring both names to be absent keeps the
        // finally block from deleting real tools.
        val dir = pathDirs.map(::File).first { it.isDirectory && it.canWrite() && it.canonicalFile !in fixed &&
                !File(it, "busybox").exists() && !File(it, "toolbox").exists() }
        val busybox = File(dir, "busybox")
        val toolbox = File(dir, "toolbox")
        try {
            // The script is a bare shebang. Mode 750 should then be listed as "rwxr-x---".
            busybox.writeText("#!/bin/sh\n")
            sh("chmod 750 $busybox")
            // A directory named toolbox: its "ls -l" gives "total 0", which is not a listing.
            toolbox.mkdir()
            val a = startRootInfo()
            a.check(R.id.check_button)
            assertEquals("Rooted", a.text(R.id.check_result_txt))
            // Tools are listed one per line, busybox before toolbox.
            assertEquals("busybox\ntoolbox", a.text(R.id.utils_value))
            assertEquals(View.VISIBLE, a.visibility(R.id.busybox_cardView))
            val paths = onPath("busybox").toString()
            val owner = sh("stat -c %U:%G $busybox")
            assertEquals(paths, a.text(R.id.busybox_path_value))
            assertEquals("rwxr-x---", a.text(R.id.busybox_permissions_value))
            assertEquals(owner, a.text(R.id.busybox_owner_value))
            assertEquals("Path: $paths\nPermissions: rwxr-x---\nOwner: $owner\n", a.copyFrom(R.id.busybox_overflow_menu))
            // In the details copy, every later line of a multi-line value starts with a tab, so
            // "busybox\ntoolbox" becomes "busybox\n\ttoolbox".
            assertTrue(a.copyFrom(R.id.details_overflow_menu).contains("\nUtils: busybox\n\ttoolbox\nPath: "))
            // Reads the view model's published result, because the toolbox data is not shown on
            // any card.
            val utils = ViewModelProviders.of(a.rootFragment()).get(RootInfoViewModel::class.java).statusLiveData.value!!.utils
            // The toolbox directory is still recorded with its paths. Its permissions stay empty
            // because its ls output is no listing.
            assertEquals(onPath("toolbox"), utils.toolboxTool!!.paths)
            assertEquals("", utils.toolboxTool!!.permissions)
        } finally {
            // Runs even when an assertion fails. delete() removes the directory because it is
            // still empty.
            busybox.delete()
            toolbox.delete()
        }
    }

    @Test
    fun cardTextsWhenNothingWasFound() {
        val a = startRootInfo()
        val viewModel = ViewModelProviders.of(a.rootFragment()).get(RootInfoViewModel::class.java)
        // What check() publishes when no su is found: no access, no su details, no tools.
        viewModel.checkingLiveData.value = false
        // The status is set directly on the main thread, so no shell runs.
        viewModel.statusLiveData.value = RootCheckResult().apply {
            hasAccess = false
            uid = "uid=2000(shell)\ngid=2000(shell)"
            envPath = path
            // A ToolSelection that has had no tool added, so its text is empty and no busybox card
            // is shown.
            utils = ToolSelection(ToolFinder())
        }
        idle()
        assertEquals("Not Rooted", a.text(R.id.check_result_txt))
        assertEquals(a.getColor(R.color.red), a.findViewById<TextView>(R.id.check_result_txt).currentTextColor)
        assertEquals(R.drawable.root_failed, shadowOf(a.findViewById<ImageView>(R.id.check_result_img).drawable).createdFromResId)
        assertEquals("No Access", a.text(R.id.access_value))
        assertEquals("not found", a.text(R.id.su_value))
        assertEquals("", a.text(R.id.utils_value))
        assertEquals(View.GONE, a.visibility(R.id.su_cardView))
        assertEquals(View.GONE, a.visibility(R.id.busybox_cardView))
        // The two-line UID value has a tab before its second line.
        assertEquals("Root Access: No Access\nSU: not found\nUID/GID: uid=2000(shell)\n\tgid=2000(shell)\nUtils: \nPath: $path\n",
                a.copyFrom(R.id.details_overflow_menu))
        // The hidden busybox card copies empty values; a view that is no overflow icon copies nothing.
        val fragment = a.rootFragment()
        // copyRootInfo returns true for a known overflow view and copies even from the hidden
        // card, whose values are empty.
        assertTrue(RootInfoFragment.copyRootInfo(fragment, a.findViewById(R.id.busybox_overflow_menu)))
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        assertEquals("Path: \nPermissions: \nOwner: \n", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // For a view that is no overflow icon it returns false and leaves the clipboard as it was.
        assertFalse(RootInfoFragment.copyRootInfo(fragment, a.findViewById(R.id.check_button)))
        assertEquals("Path: \nPermissions: \nOwner: \n", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
