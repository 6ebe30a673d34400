/*
 * Shows the device's root check and its details, and lets the user start a check, copy a card's
 * contents and share a screenshot of the status card. A click on the check or recheck button sets
 * the view model's checking flag, clears its last result and launches RootCheckCoroutine on
 * GlobalScope. From then on the fragment reacts only through two LiveData observers. The checking
 * observer swaps the progress bar, buttons, cards and share button, and the result observer keeps
 * the result in rootState and fills the views. The companion helpers run circular reveal and hide
 * animations, with alpha fades below Lollipop.
 */
package org.norberix.rootchecker.checks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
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

import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.AdViewHider
import org.norberix.rootchecker.BaseFragment
import org.norberix.rootchecker.Logger
import org.norberix.rootchecker.ResourceIds
import org.norberix.rootchecker.TabbedFragment
import org.norberix.rootchecker.utils.AppUtils

/**
 * Registers itself as the click listener for the check, recheck and three overflow-menu views, so
 * onClick tells them apart by view id.
 */
class RootInfoFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set only by ResultObserver when a non-null result arrives, and read by copyRootInfo. Before
     * the first result it is null, so copied fields come out empty, or as "No Access" and "not
     * found".
     */
    private var rootState: RootCheckResult? = null

    /**
     * Assigned in onViewCreated, so it must not be touched before the view exists.
     */
    private lateinit var adViewHider: AdViewHider
    /**
     * Assigned in onCreate, so it is ready before onViewCreated attaches observers and before any
     * click or animation listener reads checkingLiveData.
     */
    private lateinit var viewModel: RootInfoViewModel

    companion object {
        private val TAG = RootInfoFragment::class.java.simpleName
        /**
         * Builds the text for the card whose overflow icon is v and puts it on the clipboard. Each
         * line uses fmt_root_share with a label and a value, and a missing value gives an empty
         * string. Any other view id returns false at once, copying nothing. The result goes back
         * to the popup as its handled flag.
         */
        fun copyRootInfo(fragment: RootInfoFragment, v: View): Boolean {
            val content: String
            when(v.id) {
                R.id.busybox_overflow_menu-> {
                    val busybox = fragment.rootState?.utils?.busyBoxTool
                    content = StringBuilder().apply {
                        append(fragment.getString(R.string.fmt_root_share, "Path", busybox?.paths?.toString() ?: ""))
                        append(fragment.getString(R.string.fmt_root_share, "Permissions", busybox?.getPermissions() ?: ""))
                        append(fragment.getString(R.string.fmt_root_share, "Owner", busybox?.getOwnerGroup() ?: ""))
                    }.toString()
                }
                R.id.su_overflow_menu ->{
                    content= StringBuilder().apply {
                        append(fragment.getString(R.string.fmt_root_share, "Path", fragment.rootState?.suPath?: ""))
                        append(fragment.getString(R.string.fmt_root_share, "Version", fragment.rootState?.suDetails?.suVersion?:""))
                        append(fragment.getString(R.string.fmt_root_share, "Permissions", fragment.rootState?.suDetails?.suAccess?:""))
                        append(fragment.getString(R.string.fmt_root_share, "Owner", fragment.rootState?.suDetails?.suOwner?:""))
                        append(fragment.getString(R.string.fmt_root_share, "SELinux", fragment.rootState?.suDetails?.sePolicy?:""))
                    }.toString()
                }
                R.id.details_overflow_menu -> {
                    content = StringBuilder().apply {
                        append(fragment.getString(R.string.fmt_root_share, "Root Access", if (fragment.rootState?.hasAccess == true) "Access Granted" else "No Access"))
                        append(fragment.getString(R.string.fmt_root_share, "SU", if (fragment.rootState?.suAvailable == true) "su found" else "not found"))
                        // Indents every line after the first, so "uid=0\ngid=0" becomes
                        // "uid=0\n\tgid=0" and stays under its label.
                        append(fragment.getString(R.string.fmt_root_share, "UID/GID", fragment.rootState?.uid?.replace("\n", "\n\t") ?: ""))
                        append(fragment.getString(R.string.fmt_root_share, "Utils", fragment.rootState?.utils?.describe()?.replace("\n", "\n\t")))
                        append(fragment.getString(R.string.fmt_root_share, "Path", fragment.rootState?.envPath))
                    }.toString()
                }
                else -> {
                    return false
                }
            }

            (fragment.activity?.application?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("simple text",content))
            Snackbar.make(v,"Copied to clipboard", Snackbar.LENGTH_LONG).setAction("Action", null).show()
            return true
        }

        /**
         * Makes the view visible first, so a view not yet attached to a window still shows, just
         * without animation.
         */
        fun revealView(view: View) {
            view.setVisibility(View.VISIBLE)
            // check if the view has been attached to a window
            if (ViewCompat.isAttachedToWindow(view)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Grows the reveal from the center out to the corner distance; for a 400x300
                    // view, cx=200, cy=150 and the radius is hypot(200,150)=250, just enough to
                    // cover the corners.
                    val cx = view.width / 2
                    val cy = view.height / 2
                    val finalRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()

                    ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius)
                            .setDuration(370L)
                            .apply {
                                addListener(object : AnimatorListenerAdapter() {
                                })
                            }
                            .also {
                                it.start()
                                Logger.debug(TAG, "Animating")
                            }
                } else {
                    // Below Lollipop there is no circular reveal, so this fades alpha back to 1.
                    // That undoes the fade to 0 done by hideView on those versions.
                    view.animate()
                            .alpha(1f)
                            .setDuration(370L)
                            .start()
                }
            }
        }

        /**
         * Shrinks the view away, then lets a listener decide from the view model's checking flag
         * whether the progress bar should take its place. The listener needs fragment to reach the
         * view model and the progress bar.
         */
        fun hideView(fragment: RootInfoFragment, view: View) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Centers the circle on the top-left corner, so the start radius must be the full
                // diagonal to cover the view; for 400x300 that is hypot(400,300)=500.
                val cx = view.width
                val cy = view.height
                val finalRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()

                // create the animator for this view (the end radius is zero)
                ViewAnimationUtils.createCircularReveal(view, 0, 0, finalRadius, 0f)
                        .setDuration(370L).apply {
                            // while a check is running, hide the view and show the progress bar when the animation is done
                            addListener(ProgressRevealListener(fragment, view))
                        }.also {
                            // start the animation
                            it.start()
                        }
            } else {
                // The fade leaves alpha at 0, so the view stays see-through until revealView fades
                // it back in.
                view.animate()
                        .alpha(0f)
                        .setDuration(370L)
                        .setListener(ProgressFadeListener(fragment))
                        .start()
            }
        }
    }

    /**
     * Runs after the circular hide. Only while a check is still running does it show the progress
     * bar and make the view INVISIBLE. Otherwise it changes nothing, and the view stays VISIBLE
     * once the animation is over.
     */
    private class ProgressRevealListener(private val fragment: RootInfoFragment, private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            // Reads the flag at the end of the animation, not at its start, so a check started or
            // finished during the 370 ms is taken into account.
            if (fragment.viewModel.checkingLiveData.value == true) {
                fragment.requireView().findViewById<ProgressBar>(ResourceIds.Id.progress_bar).setVisibility(View.VISIBLE)
                view.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Below Lollipop the fade has already hidden the view through alpha, so this listener only
     * sets the progress bar: VISIBLE while checking, GONE otherwise.
     */
    private class ProgressFadeListener(private val fragment: RootInfoFragment) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            if (fragment.viewModel.checkingLiveData.value == true) {
                fragment.requireView().findViewById<ProgressBar>(ResourceIds.Id.progress_bar).setVisibility(View.VISIBLE)
            } else {
                fragment.requireView().findViewById<ProgressBar>(ResourceIds.Id.progress_bar).setVisibility(View.GONE)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model, with its LiveData values and any
        // running check, is handed back after the fragment is recreated.
        val factory = ViewModelProviders.of(this)
        viewModel = factory.get(RootInfoViewModel::class.java)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.root_info_exp, container, false)
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true)
        return rootView
    }

    /**
     * Observers use viewLifecycleOwner, so they are removed with the view and attached again to
     * each new view. A new observer gets the LiveData's current value once the view's lifecycle is
     * started.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (viewModel.checkingLiveData).observe(viewLifecycleOwner, CheckStateObserver(savedInstanceState != null))
        (viewModel.statusLiveData).observe(viewLifecycleOwner, ResultObserver())

        val spannedModel = AppUtils.toSpanned(getString(R.string.root_model, Build.MODEL))
        requireView().findViewById<TextView>(ResourceIds.Id.check_result_model).setText(
                spannedModel)
        val os = getString(R.string.root_os_sdk, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

        // Strips double quotes from the formatted OS text before it is turned into styled text.
        val spannedOs = AppUtils.toSpanned(os.replace("\"", ""))
        requireView().findViewById<TextView>(ResourceIds.Id.check_result_os).setText(
                spannedOs)
        /*
        * setup flavor specific behavior
        * */
        adViewHider = AdViewHider(view, getString(R.string.ad_unit_root_native))


        // All five views send clicks to onClick in this fragment.
        requireView().findViewById<Button>(ResourceIds.Id.check_button).setOnClickListener(this)
        requireView().findViewById<Button>(ResourceIds.Id.recheck_button).setOnClickListener(this)
        requireView().findViewById<ImageView>(ResourceIds.Id.su_overflow_menu).setOnClickListener(this)
        requireView().findViewById<ImageView>(ResourceIds.Id.busybox_overflow_menu).setOnClickListener(this)
        requireView().findViewById<ImageView>(ResourceIds.Id.details_overflow_menu).setOnClickListener(this)
    }

    /**
     * Items from this menu reach onOptionsItemSelected, which handles none of them.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.root_fragment_options, menu)
    }

    /**
     * skipReveal is a one-shot flag. It is cleared at its first "not checking" value, so only that
     * one delivery skips hideView.
     */
    private inner class CheckStateObserver(private var skipReveal: Boolean) : Observer<Boolean> {
        override fun onChanged(isChecking: Boolean?) {
            // The first check button is hidden on every state change, so after any check the
            // recheck button is the only way to start another.
            requireView().findViewById<Button>(ResourceIds.Id.check_button).setVisibility(View.INVISIBLE)

            // A null value counts as not checking.
            if (isChecking == true) {
                requireView().findViewById<ProgressBar>(ResourceIds.Id.progress_bar).setVisibility(View.VISIBLE)
                requireView().findViewById<Button>(ResourceIds.Id.recheck_button).setVisibility(View.GONE)
                // All three cards are hidden while checking; afterwards only the details card is
                // shown here. The su and BusyBox cards come back only if ResultObserver finds data
                // for them.
                requireView().findViewById<CardView>(ResourceIds.Id.detailsCardView).setVisibility(View.GONE)
                requireView().findViewById<CardView>(ResourceIds.Id.su_cardView).setVisibility(View.GONE)
                requireView().findViewById<CardView>(ResourceIds.Id.busybox_cardView).setVisibility(View.GONE)
                activity?.findViewById<FloatingActionButton>(ResourceIds.Id.share_fab)?.hide()
            } else {
                requireView().findViewById<ProgressBar>(ResourceIds.Id.progress_bar).setVisibility(View.INVISIBLE)
                requireView().findViewById<Button>(ResourceIds.Id.recheck_button).setVisibility(View.VISIBLE)
                requireView().findViewById<CardView>(ResourceIds.Id.detailsCardView).setVisibility(View.VISIBLE)
                // Uses the flag to skip the animation once after a restore, when the value is only
                // being delivered again.
                if (skipReveal) {
                    skipReveal = false
                } else {
                    this@RootInfoFragment.requireView().findViewById<LinearLayout>(ResourceIds.Id.check_result_view).let {
                        hideView(this@RootInfoFragment,
                                it)
                    }

                }
                activity?.findViewById<FloatingActionButton>(ResourceIds.Id.share_fab)?.show()
                // Kept by the tabs, so the share button comes back when this tab is selected again.
                (parentFragment as? TabbedFragment)?.rootInfoChecked = true
            }
        }
    }

    /**
     * Ignores null, which onClick posts to clear the old result. Each non-null result replaces
     * rootState and refills every view, so copy and share read the latest check.
     */
    private inner class ResultObserver : Observer<RootCheckResult> {
        override fun onChanged(rootCheckResult: RootCheckResult?) {
            rootCheckResult?.let { result ->
                rootState = result
                revealView(requireView().findViewById<LinearLayout>(ResourceIds.Id.check_result_view))
                // hasAccess alone picks the color, label, image and access text, green with
                // "Rooted" or red with "Not Rooted".
                val outcomeColor = if (result.hasAccess) {
                    resources.getColor(R.color.green)
                } else {
                    resources.getColor(R.color.red)
                }

                requireView().findViewById<TextView>(ResourceIds.Id.check_result_txt).setTextColor(
                        outcomeColor)
                requireView().findViewById<TextView>(ResourceIds.Id.check_result_txt).setText(
                        if (result.hasAccess) {
                            "Rooted"
                        } else {
                            "Not Rooted"
                        })
                requireView().findViewById<ImageView>(ResourceIds.Id.check_result_img).setImageResource(
                        if (result.hasAccess) {
                            R.drawable.root_passed
                        } else {
                            R.drawable.root_failed
                        })
                requireView().findViewById<TextView>(ResourceIds.Id.uid_value).setText(
                        result.uid)
                requireView().findViewById<TextView>(ResourceIds.Id.su_value).setText(
                        if (result.suAvailable) {
                            "Su found"
                        } else {
                            "not found"
                        })
                requireView().findViewById<TextView>(ResourceIds.Id.access_value).setText(
                        if (result.hasAccess) {
                            "Access Granted"
                        } else {
                            "No Access"
                        })
                requireView().findViewById<TextView>(ResourceIds.Id.utils_value).setText(
                        result.utils?.describe() ?: "")
                requireView().findViewById<TextView>(ResourceIds.Id.path_value).setText(
                        result.envPath)
                // The su card becomes visible only when suDetails is non-null. With no details it
                // stays GONE from when the check began.
                result.suDetails?.run {
                    requireView().findViewById<CardView>(ResourceIds.Id.su_cardView).setVisibility(View.VISIBLE)
                    requireView().findViewById<TextView>(ResourceIds.Id.su_path_value).setText(result.suPath)
                    requireView().findViewById<TextView>(ResourceIds.Id.su_owner_value).setText(suOwner)
                    requireView().findViewById<TextView>(ResourceIds.Id.su_permisiions_value).setText(suAccess)
                    requireView().findViewById<TextView>(ResourceIds.Id.su_sepolicy_value).setText(sePolicy)
                    requireView().findViewById<TextView>(ResourceIds.Id.su_version_value).setText(suVersion)
                }
                // The BusyBox card needs both conditions: the BUSY_BOX bits must all be set in
                // selectionMask, and busyBoxTool must be non-null.
                result.utils?.let { util ->
                    if ((util.selectionMask and ToolSelection.BUSY_BOX) == ToolSelection.BUSY_BOX) {
                        util.busyBoxTool?.let { bbRes ->
                            requireView().findViewById<CardView>(ResourceIds.Id.busybox_cardView).setVisibility(View.VISIBLE)
                            requireView().findViewById<TextView>(ResourceIds.Id.busybox_owner_value).setText(bbRes.getOwnerGroup())
                            requireView().findViewById<TextView>(ResourceIds.Id.busybox_path_value).setText(bbRes.paths.toString())
                            requireView().findViewById<TextView>(ResourceIds.Id.busybox_permissions_value).setText(bbRes.getPermissions())
                        }

                    }
                }
            }

        }
    }

    /**
     * Any item chosen copies the card of the anchor view v, not of the menu item, because
     * copyRootInfo switches on v's id.
     */
    private inner class OverflowMenuCallback(private val v: View) : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            return copyRootInfo(this@RootInfoFragment,v)
        }
    }

    override fun onAttach(context: Context) {
        Logger.debug(TAG, "onattach")
        super.onAttach(context)
    }

    override fun onDetach() {
        Logger.debug(TAG, "ondettach")
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        Logger.debug(TAG, "onpause")
    }

    override fun onResume() {
        super.onResume()
        Logger.debug(TAG, "onResume")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug(TAG, "onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.debug(TAG, "saving instance")
    }

    /**
     * Overflow icons open a popup menu, check buttons start a new check, and every other id is
     * ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.su_overflow_menu, R.id.busybox_overflow_menu, R.id.details_overflow_menu -> {
                activity?.let {
                    val popup=PopupMenu(it,v)
                    popup.inflate(R.menu.card_options)
                    popup.show()
                    // The listener is set right after show; it is in place before the user can
                    // pick an item.
                    popup.setOnMenuItemClickListener(OverflowMenuCallback(v))
                }
            }
            R.id.recheck_button,R.id.check_button -> {
                // Set to true before the coroutine starts, so CheckStateObserver switches to the
                // progress layout and the animation listeners see a running check.
                viewModel.checkingLiveData.setValue(true)
                // Clears the previous result so a stale value is not sent to observers again;
                // ResultObserver skips this null.
                viewModel.statusLiveData.setValue(null)
                Logger.debug(viewModel.tag, "useroot")
                // The coroutine gets only the view model, not the fragment. It runs outside the
                // fragment's lifecycle and reports back through the view model's LiveData.
                GlobalScope.launch(block = RootCheckCoroutine(viewModel))

                requireView().findViewById<Button>(ResourceIds.Id.check_button).setVisibility(View.INVISIBLE)
                // Made INVISIBLE rather than GONE, so it keeps its size in the layout for the
                // later reveal and hide animations.
                requireView().findViewById<LinearLayout>(ResourceIds.Id.check_result_view).setVisibility(View.INVISIBLE)
            }

            else -> {

            }
        }

    }

    /**
     * Hides the recheck button only while the status card is captured as a bitmap, then shares
     * that bitmap. The button is set VISIBLE afterwards whatever its state was before.
     */
    override fun onRelease() {
        requireView().findViewById<Button>(ResourceIds.Id.recheck_button).setVisibility(View.GONE)
        val rCardBitmap=AppUtils.captureView(requireView().findViewById<CardView>(ResourceIds.Id.root_status_cardView))
        requireView().findViewById<Button>(ResourceIds.Id.recheck_button).setVisibility(View.VISIBLE)

        AppUtils.shareScreenshot(activity, rCardBitmap)
    }

    /**
     * Returning false leaves every options item, including those from root_fragment_options, to
     * other handlers.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return false
    }
}
