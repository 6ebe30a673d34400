/*
 * Runs a root check in a headless child worker fragment and shows the CheckResult in a status card
 * and in details, su and busybox cards, under the device model and OS version. The check button
 * calls the worker's execute(). onPreExecute hides the old result with an out-animation,
 * doInBackground runs CheckTask, and onPostExecute fills the cards, animates them in and keeps the
 * result in mCheckResult. That field goes into the saved instance state, and onViewCreated reads
 * it back: it shows the spinner if the worker is still running, or redraws the result without
 * animation. Each card's overflow menu copies that card's text, and the ad in mCurrentFlavor
 * follows the fragment lifecycle.
 */
package org.norberix.root_checker.rootinfo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.CardView
import android.support.v7.widget.PopupMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import org.norberix.root_checker.BaseFragment
import org.norberix.root_checker.CurrentFlavor
import org.norberix.root_checker.MyLog
import org.norberix.root_checker.R
import org.norberix.root_checker.utils.CheckResult
import org.norberix.root_checker.utils.CheckTask
import org.norberix.root_checker.utils.PerfCounter
import org.norberix.root_checker.utils.UnixUtils
import org.norberix.root_checker.utils.Utils

/**
 * Serves as the click listener for its own buttons and overflow icons, and as the TaskCallbacks
 * target, typed String params, String progress and CheckResult result, for the worker it adds in
 * onCreate.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class RootInfoFragment : BaseFragment(), View.OnLongClickListener, View.OnClickListener, TaskFragment.TaskCallbacks<String, String, CheckResult> {

    /**
     * Created first in onCreate, before super.onCreate, so the timing logs in onCreateView and
     * initViews can use it.
     */
    private lateinit var perfCounter: PerfCounter
    /**
     * Assigned only in initViews; onPause, onResume, onDestroy and the task callbacks read it, so
     * they rely on the view having been created first.
     */
    private lateinit var mCurrentFlavor: CurrentFlavor
    /**
     * Stays null until the first check finishes or a saved result is restored; the three text
     * getters below dereference it with !!, so they must only run after a result exists.
     */
    private var mCheckResult: CheckResult? = null
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Found by tag or newly added in onCreate; the child fragment manager restores it by that tag
     * when the fragment is recreated, so a check already running can be noticed.
     */
    private var mTaskFragment: TaskFragment<*, *, *>? = null

    /**
     * Builds the text that the details card's copy action puts on the clipboard, one
     * fmt_root_share line per field, in the same order as the on-screen rows.
     */
    private val details: String
        get() {
            val details = StringBuilder()

            details.append(getString(R.string.fmt_root_share, "Root Access", if (mCheckResult!!.mAccess) "Access Granted" else "No Access"))
            details.append(getString(R.string.fmt_root_share, "SU", if (mCheckResult!!.suAvailable()) "su found" else "not found"))
            // Indents continuation lines, so a two-line value "a\nb" is written as "a\n\tb" and
            // stays under its label.
            details.append(getString(R.string.fmt_root_share, "UID/GID", mCheckResult!!.uid.replace("\n", "\n\t")))
            details.append(getString(R.string.fmt_root_share, "Utils", mCheckResult!!.utils.replace("\n", "\n\t")))
            details.append(getString(R.string.fmt_root_share, "Path", mCheckResult!!.envPath))
            return details.toString()
        }

    /**
     * Clipboard text for the su card: path, version, permissions, owner and SELinux policy, in
     * that order.
     */
    private val suStr: String
        get() {
            val suStr = StringBuilder()

            suStr.append(getString(R.string.fmt_root_share, "Path", mCheckResult!!.suPath))
            suStr.append(getString(R.string.fmt_root_share, "Version", mCheckResult!!.suVersion))
            suStr.append(getString(R.string.fmt_root_share, "Permissions", mCheckResult!!.suAccess))
            suStr.append(getString(R.string.fmt_root_share, "Owner", mCheckResult!!.suOwner))
            suStr.append(getString(R.string.fmt_root_share, "SELinux", mCheckResult!!.sePolicy))

            return suStr.toString()
        }

    private val busyboxStr: String
        get() {
            // getBox(BUSYBOX) can return null (setResultView checks for it), but here the !! throws
            // in that case. The busybox card and its menu are made visible only when the box is
            // non-null.
            val box = mCheckResult!!.getBox(UnixUtils.BUSYBOX)
            val busyboxStr = StringBuilder()
            busyboxStr.append(getString(R.string.fmt_root_share, "Path", box!!.pathsFormatted))
            busyboxStr.append(getString(R.string.fmt_root_share, "Permissions", box.accessFormatted))
            busyboxStr.append(getString(R.string.fmt_root_share, "Owner", box.ownerFormatted))

            return busyboxStr.toString()
        }

    override fun onFabClicked() {
        share()
        MyLog.d(TAG, "FAB CLICKED")
    }

    /**
     * The worker is added with a tag and no container, so it has no view and is looked up again by
     * the same tag.
     */
    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        perfCounter = PerfCounter(TAG)
        super.onCreate(savedInstanceState)
        // Check to see if we have retained the worker fragment.
        mTaskFragment = childFragmentManager.findFragmentByTag(TAG_TASK_FRAGMENT) as TaskFragment<*, *, *>?

        // If not retained (or first time running), we need to create it.
        if (mTaskFragment == null) {
            val fragment = TaskFragment<String, String, CheckResult>()
            childFragmentManager.beginTransaction().add(fragment, TAG_TASK_FRAGMENT).commit()
            mTaskFragment = fragment
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        perfCounter.printElapsed("oncreateview start")
        // The options menu is turned on here, so onCreateOptionsMenu inflates
        // root_fragment_options.
        val v = inflater.inflate(R.layout.root_info_exp, container, false)
        perfCounter.printElapsed("oncreateview inflated")
        setHasOptionsMenu(true)
        return v
    }

    /**
     * initViews has to run before loadAd, because it is what creates mCurrentFlavor.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        setOnClickListeners()
        mCurrentFlavor.loadAd()
        if (savedInstanceState != null) {
            mCheckResult = savedInstanceState.getParcelable(ROOT_RESULT)
            // The restored result is read before this check, but a running worker takes priority.
            // Only the spinner is shown, and both buttons stay hidden until onPostExecute.
            if (mTaskFragment != null && mTaskFragment!!.isRunning) {
                this.view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                this.view!!.findViewById<Button>(R.id.check_button).visibility = View.GONE
                this.view!!.findViewById<Button>(R.id.recheck_button).visibility = View.GONE
            } else if (mCheckResult != null) {
                // animate is false because the view was just recreated, and replaying the reveal
                // on every rotation would be wrong.
                setResultView(mCheckResult!!, false)
                this.view!!.findViewById<Button>(R.id.check_button).visibility = View.GONE
                mCurrentFlavor.setAdVisibility(View.VISIBLE)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * The check button gets its own lambda, which starts the worker and hides itself without
     * loading an ad. Recheck and the three overflow icons go through onClick.
     */
    private fun setOnClickListeners() {
        view!!.findViewById<Button>(R.id.check_button).setOnClickListener {
            mTaskFragment?.execute()
            view!!.findViewById<Button>(R.id.check_button).visibility = View.GONE
        }
        view!!.findViewById<Button>(R.id.recheck_button).setOnClickListener(this@RootInfoFragment)
        view!!.findViewById<ImageView>(R.id.su_overflow_menu).setOnClickListener(this@RootInfoFragment)
        view!!.findViewById<ImageView>(R.id.busybox_overflow_menu).setOnClickListener(this@RootInfoFragment)
        view!!.findViewById<ImageView>(R.id.details_overflow_menu).setOnClickListener(this@RootInfoFragment)
    }

    private fun initViews(v: View) {
        perfCounter.printElapsed("time 1")
        val text = Utils.fromHtml(getString(R.string.root_model, Build.MODEL))
        view!!.findViewById<TextView>(R.id.check_result_model).text = text

        // Double quotes are removed from the formatted string before it is parsed as HTML.
        v.findViewById<TextView>(R.id.check_result_os).text = Utils.fromHtml(
                getString(R.string.root_os_sdk, Build.VERSION.RELEASE, Build.VERSION.SDK_INT).replace("\"", "")
        )

        val adUnit = getString(R.string.ad_unit_root_native)
        mCurrentFlavor = CurrentFlavor(v, adUnit)

        perfCounter.printElapsed("time 2")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showCardPopup(v: View) {
        activity?.let {
            PopupMenu(it, v).apply {
                inflate(R.menu.card_options)
                show()
                setOnMenuItemClickListener {
                    copyToClipBoard(v)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.root_fragment_options, menu)
    }

    /**
     * A null parent fragment gives a null mListener without error. A parent that does not
     * implement the interface makes the cast fail, and the exception is rethrown with a clearer
     * message.
     */
    override fun onAttach(context: Context?) {
        MyLog.d(TAG, "onattach")
        super.onAttach(context)
        try {
            mListener = parentFragment as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        MyLog.d(TAG, "ondettach")
        super.onDetach()
        mListener = null
    }

    /**
     * Undoes onPreExecute: it reveals the result view and shows the recheck button and details
     * card. The su and busybox cards are shown only when their data exist, otherwise they stay
     * hidden.
     */
    private fun setResultView(result: CheckResult, animate: Boolean) {
        mListener?.onRootCheckFragmentInteraction("sss")
        animateInView(view!!.findViewById<LinearLayout>(R.id.check_result_view), animate)
        view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        view!!.findViewById<Button>(R.id.recheck_button).visibility = View.VISIBLE
        view!!.findViewById<CardView>(R.id.detailsCardView).visibility = View.VISIBLE
        // Green with "Rooted" and the passed image when result.mAccess is true; red, "Not Rooted"
        // and the failed image otherwise.
        if (result.mAccess) {
            view!!.findViewById<TextView>(R.id.check_result_txt).setTextColor(resources.getColor(R.color.green))
        } else {
            view!!.findViewById<TextView>(R.id.check_result_txt).setTextColor(resources.getColor(R.color.red))
        }
        view!!.findViewById<TextView>(R.id.check_result_txt).text = if (result.mAccess)
            "Rooted"
        else
            "Not Rooted"

        view!!.findViewById<ImageView>(R.id.check_result_img).setImageResource(if (result.mAccess) R.drawable.root_passed5 else R.drawable.root_failed)

        view!!.findViewById<TextView>(R.id.uid_value).text = result.uid
        view!!.findViewById<TextView>(R.id.su_value).text = if (result.suAvailable()) "Su found" else "not found"
        view!!.findViewById<TextView>(R.id.access_value).text = if (result.mAccess)
            "Access Granted" else "No Access"
        view!!.findViewById<TextView>(R.id.utils_value).text = result.utils
        view!!.findViewById<TextView>(R.id.path_value).text = result.envPath

        if (result.suDetailsAvailable()) {
            view!!.findViewById<CardView>(R.id.su_cardView).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.su_path_value).text = result.suPath
            view!!.findViewById<TextView>(R.id.su_owner_value).text = result.suOwner

            view!!.findViewById<TextView>(R.id.su_permisiions_value).text = result.suAccess
            view!!.findViewById<TextView>(R.id.su_sepolicy_value).text = result.sePolicy
            view!!.findViewById<TextView>(R.id.su_version_value).text = result.suVersion
        }
        // The busybox card is filled only for a non-null box, which is the same condition
        // busyboxStr needs to avoid its !!.
        val box = result.getBox(UnixUtils.BUSYBOX)
        if (box != null) {
            view!!.findViewById<CardView>(R.id.busybox_cardView).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.busybox_owner_value).text = box.ownerFormatted
            view!!.findViewById<TextView>(R.id.busybox_path_value).text = box.pathsFormatted
            view!!.findViewById<TextView>(R.id.busybox_permissions_value).text = box.accessFormatted
        }
    }

    private fun copyToClipBoard(v: View): Boolean {
        // Returns false for any view that is not one of the three overflow icons, so the popup
        // reports the click as not handled.
        val copyStr = when (v.id) {
            R.id.busybox_overflow_menu ->
                busyboxStr
            R.id.details_overflow_menu ->
                details
            R.id.su_overflow_menu ->
                suStr
            else -> return false
        }

        val clipboard = (activity?.application?.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager)
        val clip = ClipData.newPlainText("simple text", copyStr)
        clipboard.primaryClip = clip
        Snackbar.make(v, "Copied to clipboard", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        return true
    }

    /**
     * Returning false means no item in root_fragment_options is handled here, so the selection is
     * passed on.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = false

    override fun onPause() {
        super.onPause()
        MyLog.d(TAG, "onpause")
        mCurrentFlavor.pauseAd()
    }

    override fun onResume() {
        super.onResume()
        MyLog.d(TAG, "onResume")
        mCurrentFlavor.resumeAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCurrentFlavor.destroyAd()
        MyLog.d(TAG, "onDestroy")
    }

    /**
     * mCheckResult may be null here, so onViewCreated finds no result and leaves the screen in its
     * initial state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ROOT_RESULT, mCheckResult)
        MyLog.d(TAG, "saving instance")
    }

    /**
     * The recheck button is hidden only while the status card is captured, then shown again before
     * the image is shared.
     */
    fun share() {
        view!!.findViewById<Button>(R.id.recheck_button).visibility = View.GONE
        val bitmap = Utils.getScreenShot(view!!.findViewById<CardView>(R.id.root_status_cardView))
        view!!.findViewById<Button>(R.id.recheck_button).visibility = View.VISIBLE
        Utils.shareImage(activity, bitmap)
    }

    interface OnFragmentInteractionListener {
        fun onRootCheckFragmentInteraction(id: String)
    }

    /**
     * Hides the previous result when a check starts. With animate false it hides the view at once
     * and shows the spinner.
     */
    private fun animateOutView(view: View, animate: Boolean) {
        if (animate) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Shrinking circular reveal centred on the top-left corner, starting at the
                // diagonal length, for example hypot(300, 400) = 500 for a 300x400 view, so it
                // starts by covering the whole view and ends at radius 0.
                val anim = ViewAnimationUtils.createCircularReveal(view, 0, 0,
                        Math.hypot(view.width.toDouble(), view.height.toDouble()).toFloat(), 0f)
                anim.duration = ANIM_DURATION.toLong()
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The reveal does not change visibility, so the view is set INVISIBLE at
                        // the end to stop it from popping back; this and the spinner happen only
                        // if the worker is still running.
                        if (mTaskFragment != null && mTaskFragment!!.isRunning) {
                            this@RootInfoFragment.view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                            view.visibility = View.INVISIBLE
                        }
                    }
                })
                anim.start()
            } else {
                // Before Lollipop the view fades to alpha 0 instead. The spinner is then shown or
                // hidden depending on whether the worker is still running.
                view.animate().apply {
                    alpha(0f)
                    duration = ANIM_DURATION.toLong()
                    setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            if (mTaskFragment != null && mTaskFragment!!.isRunning) {
                                this@RootInfoFragment.view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                            } else {
                                this@RootInfoFragment.view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            }
                        }
                    })
                }.start()
            }
        } else {
            view.visibility = View.INVISIBLE
            this.view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        }
    }

    /**
     * Makes the view visible first, because animateOutView may have left it INVISIBLE or at alpha
     * 0.
     */
    internal fun animateInView(view: View, animate: Boolean) {
        view.visibility = View.VISIBLE
        if (animate) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reveal grows from the centre to half the diagonal, which reaches the corners.
                // For a 300x400 view the centre is (150, 200) and the radius is hypot(150, 200) =
                // 250.
                val centerX = view.width / 2
                val centerY = view.height / 2
                val anim =
                        ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0f, Math.hypot(centerX.toDouble(), centerY.toDouble()).toFloat())
                anim.duration = ANIM_DURATION.toLong()
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                    }
                })
                anim.start()
                MyLog.d(TAG, "Animating")
            } else {
                // Brings back the alpha that the pre-Lollipop fade-out set to 0.
                view.animate().alpha(1f).setDuration(ANIM_DURATION.toLong()).start()
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onLongClick(v: View): Boolean {
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.busybox_overflow_menu,
            R.id.details_overflow_menu,
            R.id.su_overflow_menu ->
                showCardPopup(v)
            // Loads a fresh ad, then starts the worker; if mTaskFragment is null, nothing runs.
            R.id.check_button,
            R.id.recheck_button -> {
                mCurrentFlavor.loadAd()
                mTaskFragment?.execute()
            }
        }
    }

    /**
     * Clears everything the last setResultView showed, hides the ad and starts loading a new one
     * while the check runs.
     */
    override fun onPreExecute() {
        view!!.findViewById<CardView>(R.id.su_cardView).visibility = View.GONE
        view!!.findViewById<CardView>(R.id.busybox_cardView).visibility = View.GONE
        animateOutView(view!!.findViewById<LinearLayout>(R.id.check_result_view), true)
        view!!.findViewById<Button>(R.id.recheck_button).visibility = View.GONE
        view!!.findViewById<CardView>(R.id.detailsCardView).visibility = View.GONE
        mCurrentFlavor.setAdVisibility(View.INVISIBLE)
        mCurrentFlavor.loadAd()
    }

    /**
     * Ignores params; the result is whatever CheckTask(NAME_NA).check() returns.
     */
    override fun doInBackground(vararg params: String): CheckResult {
        return CheckTask(NAME_NA).check()
    }

    override fun onProgressUpdate(vararg percent: String) {

    }

    /**
     * The view is updated before mCheckResult is stored, and the copy getters read the stored
     * field only later, from popup clicks.
     */
    override fun onPostExecute(result: CheckResult) {
        setResultView(result, true)
        mCheckResult = result
        mCurrentFlavor.setAdVisibility(View.VISIBLE)
    }

    override fun onCancelled() {
    }

    companion object {
        private val TAG = RootInfoFragment::class.java.simpleName
        private const val DETAILS_VISIBILITY = "details_visibility"
        /**
         * Bundle key that onSaveInstanceState writes and onViewCreated reads.
         */
        private var ROOT_RESULT = "root_result"
        /**
         * Tag used by onCreate both to find and to add the worker fragment.
         */
        private var TAG_TASK_FRAGMENT = "task_fragment"
        /**
         * Milliseconds; converted to Long for both the reveal and the fade animations.
         */
        private var ANIM_DURATION = 370
        private const val NAME_NA = "Not Available"
    }
}
