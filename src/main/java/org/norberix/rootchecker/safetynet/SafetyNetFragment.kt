/*
 * Runs a SafetyNet attestation for the running app when the check or recheck button is tapped, and
 * shows the outcome on a result card with detail rows. A tap switches the views into a checking
 * state and prepares the shared client. The request is then sent, and one of the two callback
 * methods ends the checking state and fills in either the success or the error details. The last
 * response or error is written to the saved-instance bundle, and onViewCreated reads it back to
 * redraw the result without animation. Either detail method also notifies the parent fragment,
 * which must implement OnFragmentInteractionListener.
 */
package org.norberix.rootchecker.safetynet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.safetynet.SafetyNet
import com.scottyab.safetynet.SafetyNetResponse
import com.scottyab.safetynet.c_2
import com.scottyab.safetynet.d

import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.AdViewHider
import org.norberix.rootchecker.BaseFragment
import org.norberix.rootchecker.Logger
import org.norberix.rootchecker.ResourceIds.Id as Id
import org.norberix.rootchecker.utils.AppUtils
import org.norberix.rootchecker.utils.SafetyError

class SafetyNetFragment : BaseFragment(), View.OnClickListener {

    /**
     * A single client instance lives as long as the fragment and is reused on every tap; onClick
     * overwrites its request fields each time instead of creating a new one.
     */
    private val safetyNetClient = c_2("YOUR_API_KEY")
    /**
     * safetyNetResponse and safetyError are cleared together in onClick and then at most one is
     * set by a callback, so after a check ends at most one of them is non-null.
     */
    private var safetyNetResponse: SafetyNetResponse? = null
    private var safetyError: SafetyError? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Assigned only in onCreateView, so it must not be read before the view has been created.
     */
    private lateinit var currentFlavor: AdViewHider


    /**
     * Called from showSuccessDetails and showErrorDetails, including when a saved result is
     * restored, so the parent sees every new or redrawn result.
     */
    interface OnFragmentInteractionListener {
        fun onStateChanged()
    }

    companion object {
        private val TAG = SafetyNetFragment::class.java.simpleName

        /**
         * With animate false the view only becomes visible, with no animation. With animate true it
         * is revealed as a circle from the centre. The radius is half the diagonal, so it reaches
         * the corners: a 200x100 view gives hypot(100, 50) ≈ 111.8.
         */
        private fun animateIn(view: View, animate: Boolean) {
            Logger.debug(TAG, "animateinview")
            // The view is made visible before the reveal starts, so the circle is drawn on a
            // visible view; after a non-animated animateOut it was INVISIBLE.
            view.visibility = View.VISIBLE
            if (animate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val radius = (Math.hypot(
                        (view.width / 2).toDouble(),
                        (view.height / 2).toDouble()
                    )).toFloat()
                    val animator = ViewAnimationUtils.createCircularReveal(
                        view,
                        view.width / 2,
                        view.height / 2,
                        0.0f,
                        radius
                    )
                    animator.duration = 375
                    animator.addListener(object : AnimatorListenerAdapter() {})
                    animator.start()
                    return
                }
                // Restores alpha to 1, which undoes the alpha-0 fade that animateOut uses on the
                // same API levels.
                view.animate().alpha(1f).setDuration(375).start()
            }
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Both buttons share this fragment's onClick, so a first check and a recheck run exactly
        // the same request.
        requireView().findViewById<Button>(Id.check_button)?.setOnClickListener(this)
        requireView().findViewById<Button>(Id.recheck_button)?.setOnClickListener(this)
        // A saved result takes precedence: if a response was stored, the early return means the
        // stored error is never read.
        if (bundle != null) {
            safetyNetResponse = bundle.getParcelable("safety_result")
            if (safetyNetResponse != null) {
                // updateViews(false, …) resets the optional detail rows to GONE, so it must run
                // before showSuccessDetails or showErrorDetails make them visible again.
                updateViews(false, false)
                showSuccessDetails(
                    safetyNetResponse!!.isCtsProfileMatch, safetyNetResponse!!.isBasicIntegrity
                )
                return
            }
            safetyError = bundle.getParcelable("safety_error")
            if (safetyError != null) {
                updateViews(false, false)
                showErrorDetails(safetyError!!.error, safetyError!!.errorMessage)
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.safety_net, container, false)
        // This is the only assignment of the lateinit currentFlavor, and it is tied to the view
        // just inflated.
        currentFlavor = AdViewHider(view, getString(R.string.ad_unit_safety_native))
        // The device model from Build.MODEL is formatted into the safety_model string and then
        // converted with AppUtils.toSpanned before it is shown.
        view.findViewById<TextView>(Id.check_result_model).text = AppUtils.toSpanned(getString(R.string.safety_model, Build.MODEL))
        return view
    }

    override fun onRelease() {
        // The recheck button is set to GONE only while the card is captured and then back to
        // VISIBLE. After a share it is therefore visible even if it was hidden before, for example
        // during a check.
        requireView().findViewById<Button>(Id.recheck_button).setVisibility(View.GONE)
        // Capture the CardView
        val bitmapCard: Bitmap = AppUtils.captureView(requireView().findViewById<CardView>(Id.safety_status_cardView))
        requireView().findViewById<Button>(Id.recheck_button).setVisibility(View.VISIBLE)
        AppUtils.shareScreenshot(activity, bitmapCard)
    }



    override fun onClick(view: View) {
        // Clearing both fields first means that a save taken while the request is running stores
        // neither, so a restored view starts without a result.
        safetyNetResponse = null
        safetyError = null
        updateViews(true, true)
        Logger.debug(TAG, "SafetyNet start request")
        // A local copy of the nullable context property lets the null check smart-cast. When it is
        // null, the views have already switched to the checking state, but no request is sent.
        val context = context
        if (context != null) {
            val callback = object : c_2.b_2 {
                override fun a(errorCode: Int, errorMessage: String) {
                    // UI work is skipped once the fragment is no longer attached to an activity,
                    // because the result can arrive after the user has left.
                    if (activity != null) {
                        updateViews(false, true)
                        safetyError = SafetyError(errorCode, errorMessage)
                        showErrorDetails(errorCode, errorMessage)
                    }
                }

                override fun a(ctsProfileMatch: Boolean, basicIntegrity: Boolean) {
                    Logger.debug(TAG, "SafetyNet req success: ctsProfileMatch:$ctsProfileMatch")
                    if (activity != null) {
                        updateViews(false, true)
                        // Only the value read from the client is stored for saving; the two
                        // booleans passed in are used just for display.
                        safetyNetResponse = safetyNetClient.h
                        showSuccessDetails(ctsProfileMatch, basicIntegrity)
                    }
                }
            }
            // Prepare the request state, then send the attestation with a fresh 32 byte nonce
            safetyNetClient.i = true
            safetyNetClient.a(context)
            // d_3 must be set before the next line, because that line reads it back as an
            // argument.
            safetyNetClient.d_3 = context.packageName
            safetyNetClient.g_3 = callback
            safetyNetClient.e = d.a(context, safetyNetClient.d_3)
            Log.d(c_2.l, "apkCertificateDigests:" + safetyNetClient.e)
            safetyNetClient.f = d.a(context)
            Log.d(c_2.l, "apkDigest:" + safetyNetClient.f)
            Log.v(c_2.l, "running SafetyNet.API Test")
            val nonce = ByteArray(32)
            safetyNetClient.a.nextBytes(nonce)
            safetyNetClient.b = nonce
            // The current time in milliseconds is stored just before the request is sent.
            safetyNetClient.c_4 = System.currentTimeMillis()
            // safetyNetClient.b was assigned the non-null nonce two lines above, so the !! here
            // cannot throw on this path.
            SafetyNet.getClient(safetyNetClient.j)
                .attest(safetyNetClient.b!!, safetyNetClient.k)
                .addOnFailureListener(c_2.c(safetyNetClient))
                .addOnSuccessListener(c_2.d(safetyNetClient))
        }
    }

    /**
     * errorMessage must be non-null, because the !! below throws otherwise. Every error sets the
     * result to Failed. requestText fills the request row. validationText, when set, also fills and
     * shows the validation row.
     * For example, code 1001 with "x" gives "success" and "fail (x)".
     */
    private fun showErrorDetails(errorCode: Int, errorMessage: String?) {
        var requestText: String
        var validationText: String? = null
        Logger.error(TAG, errorMessage!! + "zzz")
        // The parent is notified before the result views are updated, so it may observe the
        // previous text during its callback.
        listener?.onStateChanged()
        val servicesInfo = StringBuilder()
        // Every error path shows Failed, whatever the code. Only the request and validation texts
        // differ between codes.
        setCheckResult(false)
        when (errorCode) {
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                requestText = "fail"
                if (errorMessage.isNotEmpty()) {
                    requestText = "fail ($errorMessage)"
                }
                servicesInfo.append("\n*GooglePlayServices outdated*\n")
                try {
                    // On API 28 and later the full longVersionCode is read; older releases read
                    // the int versionCode and widen it to Long.
                    val versionCode: Long? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activity?.packageManager?.getPackageInfo("com.google.android.gms", 0)?.longVersionCode
                    } else {
                        activity?.packageManager?.getPackageInfo("com.google.android.gms", 0)?.versionCode?.toLong()
                    }
                    // The version name is cut at the first space; for example, "1.2 beta" becomes
                    // "1.2".
                    val versionPart = activity?.packageManager?.getPackageInfo("com.google.android.gms", 0)
                        ?.versionName?.split(" ".toRegex())?.dropLastWhile { it.isEmpty() }
                        ?.toTypedArray()?.get(0)
                    servicesInfo.append("You are running version:\n")
                    servicesInfo.append(versionPart)
                    servicesInfo.append(" ")
                    servicesInfo.append(versionCode)
                    servicesInfo.append("\nSafetyNet requires minimum:\n")
                    servicesInfo.append("7.3.27 7327000\n")
                } catch (e: Exception) {
                    servicesInfo.append("Could not find GooglePlayServices on this device.\n")
                    servicesInfo.append("Package com.google.android.gms missing.")
                }
            }
            // 999 is handled exactly like the else branch: the request row shows "fail", with the
            // message in brackets when it is non-empty.
            999 -> {
                requestText = "fail"
                if (errorMessage.isNotEmpty()) {
                    requestText = "fail ($errorMessage)"
                }
            }
            // Codes 1000 to 1002 mark the request as successful and put the error on the
            // validation row instead; 1000 reads "error" while 1001 and 1002 read "fail".
            1000 -> {
                requestText = "success"
                validationText = "error"
                if (errorMessage.isNotEmpty()) {
                    validationText = "error ($errorMessage)"
                }
            }
            1001 -> {
                requestText = "success"
                validationText = "fail"
                if (errorMessage.isNotEmpty()) {
                    validationText = "fail ($errorMessage)"
                }
            }
            1002 -> {
                requestText = "success"
                validationText = "fail"
                if (errorMessage.isNotEmpty()) {
                    validationText = "fail ($errorMessage)"
                }
            }
            else -> {
                requestText = "fail"
                if (errorMessage.isNotEmpty()) {
                    requestText = "fail ($errorMessage)"
                }
            }
        }
        requireView().findViewById<TextView>(Id.safety_details_request).text = requestText
        // For codes outside 1000 to 1002, validationText stays null, so the validation row keeps
        // the GONE state set by updateViews. For example, code 999 with "" shows only "fail".
        if (validationText != null) {
            requireView().findViewById<View>(Id.check_details_view2).visibility = View.VISIBLE
            requireView().findViewById<TextView>(Id.safety_details_response_validation).text = validationText
        }
    }

    /**
     * checking true starts a check: the result, the recheck button and the details are hidden, and
     * the progress bar appears through animateOut. checking false ends a check: the progress bar is
     * hidden, the result is shown, and all optional detail rows are reset to GONE. animate is passed
     * through.
     */
    private fun updateViews(checking: Boolean, animate: Boolean) {
        // The check button is hidden on every call, so after the first check only the recheck
        // button is offered.
        requireView().findViewById<View>(Id.check_button)?.setVisibility(View.GONE)
        if (!checking) {
            // When a check starts, the progress bar is not shown here; animateOut shows it, either
            // at once or when its animation ends.
            requireView().findViewById<View>(Id.progress_bar)?.setVisibility(View.GONE)
        }
        if (checking) {
            animateOut(requireView().findViewById<View>(Id.check_result_view), animate)
        } else {
            animateIn(requireView().findViewById<View>(Id.check_result_view), animate)
        }
        // The recheck button and the details card are hidden during a check and shown when it
        // ends, so a second tap cannot start while a request is in progress.
        requireView().findViewById<Button>(Id.recheck_button)?.setVisibility(if (checking) View.GONE else View.VISIBLE)
        requireView().findViewById<View>(Id.safety_details_cardView)?.setVisibility(if (checking) View.GONE else View.VISIBLE)
        if (!checking) {
            requireView().findViewById<View>(Id.check_details_view2)?.setVisibility(View.GONE)
            requireView().findViewById<View>(Id.check_details_view3)?.setVisibility(View.GONE)
            requireView().findViewById<View>(Id.check_details_basicIntegrity)?.setVisibility(View.GONE)
        }

    }

    /**
     * With animate false the change is immediate: the result is hidden and the progress bar is
     * shown. With animate true the circle shrinks from the top-left corner. Its radius is the full
     * diagonal so it starts covering the whole view: 200x100 gives hypot(200, 100) ≈ 223.6.
     */
    private fun animateOut(view: View, animate: Boolean) {
        Logger.debug(TAG, "animateoutview")
        if (animate) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The full diagonal, measured from the top-left corner, reaches the opposite
                // corner, so a start radius of this size covers the whole view.
                val radius = (Math.hypot(view.width.toDouble(), view.height.toDouble())).toFloat()
                val animator = ViewAnimationUtils.createCircularReveal(
                    view,
                    0,
                    0,
                    radius,
                    0.0f
                )
                animator.duration = 375
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        super.onAnimationEnd(animator)
                        // This listener runs when the animation ends, possibly after the view is
                        // gone; getView() is then null and nothing is shown.
                        if (safetyNetClient.i) {
                            getView()?.findViewById<View>(Id.progress_bar)?.visibility = View.VISIBLE
                            view.visibility = View.INVISIBLE
                        }
                    }
                })
                animator.start()
                return
            }
            // Here the view fades to alpha 0 but stays VISIBLE; animateIn's matching fade back to
            // alpha 1 restores it.
            view.animate().alpha(0f).setDuration(375)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        getView()?.findViewById<View>(Id.progress_bar)?.visibility = View.VISIBLE
                    }
                }).start()
            return
        }

        // Without animation the result is hidden and the progress bar is shown at once.
        // requireView is safe here because this path runs synchronously from updateViews.
        view.visibility = View.INVISIBLE
        requireView().findViewById<View>(Id.progress_bar).visibility = View.VISIBLE
    }

    /**
     * ctsProfileMatch is shown in the safety_details_3 row and basicIntegrity in its own row. The
     * overall Passed/Failed result follows ctsProfileMatch alone.
     */
    private fun showSuccessDetails(ctsProfileMatch: Boolean, basicIntegrity: Boolean) {
        // The overall verdict depends on ctsProfileMatch alone. A device with basicIntegrity true
        // but ctsProfileMatch false still shows Failed.
        setCheckResult(ctsProfileMatch)
        listener?.onStateChanged()
        // The request and validation rows always read success on this path; only the CTS row and
        // the basicIntegrity row vary.
        requireView().findViewById<TextView>(Id.safety_details_request).setText(R.string.safety_success)
        requireView().findViewById<TextView>(Id.safety_details_response_validation).setText(R.string.safety_success)
        requireView().findViewById<TextView>(Id.safety_details_3).setText(if (ctsProfileMatch) R.string.safety_success else R.string.safety_fail)
        // These rows were reset to GONE by updateViews and are shown again here, so the order of
        // those two calls matters.
        requireView().findViewById<View>(Id.check_details_basicIntegrity).visibility = View.VISIBLE
        requireView().findViewById<TextView>(Id.safety_details_basicIntegrity).setText(if (basicIntegrity) R.string.safety_success else R.string.safety_fail)
        requireView().findViewById<View>(Id.check_details_view3).visibility = View.VISIBLE
        requireView().findViewById<View>(Id.check_details_view2).visibility = View.VISIBLE
    }

    /**
     * The text, colour and icon all follow passed, so they always agree.
     */
    private fun setCheckResult(passed: Boolean) {
        requireView().findViewById<TextView>(Id.check_result_txt).text =
            if (passed) "Passed" else "Failed"
        requireView().findViewById<TextView>(Id.check_result_txt).setTextColor(
            resources.getColor(if (passed) R.color.green else R.color.red)
        )
        requireView().findViewById<ImageView>(Id.check_result_img).setImageResource(
            if (passed) R.drawable.safety_passed else R.drawable.safety_failed
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Either value may be null. onViewCreated reads both keys back and tries the response
        // first.
        outState.putParcelable("safety_result", safetyNetResponse)
        outState.putParcelable("safety_error", safetyError)
        Logger.debug(TAG, "saving instance")
    }

    override fun onAttach(context: Context) {
        Logger.debug(TAG, "onattach")
        super.onAttach(context)
        try {
            // This fragment must be hosted as a child of a fragment that implements
            // OnFragmentInteractionListener. Otherwise the cast fails and is rethrown with a
            // descriptive message.
            listener = parentFragment as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * onPause, onResume and onDestroy only call super and log; they keep no state of their own.
     */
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
}
