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

/**
 * Runs one attestation per button press and shows the outcome in the result card. Either a success
 * response or an error is kept, never both, so it can be restored after recreation.
 */
class SafetyNetFragment : BaseFragment(), View.OnClickListener {

    /**
     * One client per fragment instance. onClick overwrites its request fields on every press, so a
     * recheck reuses it.
     */
    private val safetyNetClient = c_2("YOUR_API_KEY")
    private var safetyNetResponse: SafetyNetResponse? = null
    private var safetyError: SafetyError? = null
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var currentFlavor: AdViewHider


    /**
     * The parent fragment must implement this; onAttach throws a ClassCastException otherwise.
     */
    interface OnFragmentInteractionListener {
        fun onStateChanged()
    }

    companion object {
        private val TAG = SafetyNetFragment::class.java.simpleName

        /**
         * With z false the view only becomes visible, with no animation. With z true it is
         * revealed as a circle from the centre. The radius is half the diagonal, so it reaches the
         * corners: a 200x100 view gives hypot(100, 50) ≈ 111.8.
         */
        private fun animateIn(view: View, z: Boolean) {
            Logger.debug(TAG, "animateinview")
            view.visibility = View.VISIBLE
            if (z) {
                if (Build.VERSION.SDK_INT >= 21) {
                    val sqrt = (Math.hypot(
                        (view.width / 2).toDouble(),
                        (view.height / 2).toDouble()
                    )).toFloat()
                    val animator = ViewAnimationUtils.createCircularReveal(
                        view,
                        view.width / 2,
                        view.height / 2,
                        0.0f,
                        sqrt
                    )
                    animator.duration = 375
                    animator.addListener(object : AnimatorListenerAdapter() {})
                    animator.start()
                    return
                }
                view.animate().alpha(1f).setDuration(375).start()
            }
        }
    }

    /**
     * A saved response takes precedence. The return skips the error branch, so at most one of the
     * two is restored.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        requireView().findViewById<Button>(Id.check_button)?.setOnClickListener(this)
        requireView().findViewById<Button>(Id.recheck_button)?.setOnClickListener(this)
        if (bundle != null) {
            safetyNetResponse = bundle.getParcelable("safety_result")
            if (safetyNetResponse != null) {
                // This must run before showSuccessDetails, because updateViews(false, ...) hides
                // the detail rows that showSuccessDetails shows again.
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

    /**
     * currentFlavor is lateinit and is set only here, so it is available only after the view is
     * inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.safety_net, container, false)
        currentFlavor = AdViewHider(view, getString(R.string.ad_unit_safety_native))
        view.findViewById<TextView>(Id.check_result_model).text = AppUtils.toSpanned(getString(R.string.safety_model, Build.MODEL))
        return view
    }

    /**
     * The recheck button is hidden only while the card is captured, which keeps it out of the
     * shared screenshot.
     */
    override fun onRelease() {
        requireView().findViewById<Button>(Id.recheck_button).setVisibility(View.GONE)
        // Capture the CardView
        val bitmapCard: Bitmap = AppUtils.captureView(requireView().findViewById<CardView>(Id.safety_status_cardView))
        requireView().findViewById<Button>(Id.recheck_button).setVisibility(View.VISIBLE)
        AppUtils.shareScreenshot(activity, bitmapCard)
    }



    /**
     * Clearing both results first means a recreation during the request restores neither the old
     * result nor the old error.
     */
    override fun onClick(view: View) {
        safetyNetResponse = null
        safetyError = null
        updateViews(true, true)
        Logger.debug(TAG, "SafetyNet start request")
        val context = context
        if (context != null) {
            val callback = object : c_2.b_2 {
                override fun a(i: Int, errorMessage: String) {
                    // Results can arrive after the fragment has left its activity. The view
                    // lookups would then fail, so the result is dropped.
                    if (activity != null) {
                        // updateViews runs before the details are filled in because it hides the
                        // detail rows.
                        updateViews(false, true)
                        safetyError = SafetyError(i, errorMessage)
                        showErrorDetails(i, errorMessage)
                    }
                }

                override fun a(ctsProfileMatch: Boolean, basicIntegrity: Boolean) {
                    Logger.debug(TAG, "SafetyNet req success: ctsProfileMatch:$ctsProfileMatch")
                    if (activity != null) {
                        updateViews(false, true)
                        // Kept so onSaveInstanceState can restore the success view.
                        safetyNetResponse = safetyNetClient.h
                        showSuccessDetails(ctsProfileMatch, basicIntegrity)
                    }
                }
            }
            // Prepare the request state, then send the attestation with a fresh 32 byte nonce
            safetyNetClient.i = true
            safetyNetClient.a(context)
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
            safetyNetClient.c_4 = System.currentTimeMillis()
            SafetyNet.getClient(safetyNetClient.j)
                .attest(safetyNetClient.b!!, safetyNetClient.k)
                .addOnFailureListener(c_2.c(safetyNetClient))
                .addOnSuccessListener(c_2.d(safetyNetClient))
        }
    }

    /**
     * s must be non-null, because the !! below throws otherwise. Every error sets the result to
     * Failed. str fills the request row. str2, when set, also fills and shows the validation row.
     * For example, code 1001 with "x" gives "success" and "fail (x)".
     */
    private fun showErrorDetails(i: Int, s: String?) {
        var str: String
        var str2: String? = null
        val tag = TAG
        val sb = StringBuilder()
        sb.append(s!!)
        sb.append("zzz")
        Logger.error(tag, sb.toString())
        listener?.onStateChanged()
        val sb2 = StringBuilder()
        setCheckResult(false)
        // 999 and any unlisted code give the same text. An empty message leaves the bare word
        // without parentheses.
        when (i) {
            2 -> {
                str = "fail"
                if (s.isNotEmpty()) {
                    val sb5 = StringBuilder()
                    sb5.append("fail (")
                    sb5.append(s)
                    sb5.append(")")
                    str = sb5.toString()
                }
                sb2.append("\n*GooglePlayServices outdated*\n")
                try {
                    val versionCode: Long? = if (Build.VERSION.SDK_INT >= 28) {
                        activity?.packageManager?.getPackageInfo("com.google.android.gms", 0)?.longVersionCode
                    } else {
                        activity?.packageManager?.getPackageInfo("com.google.android.gms", 0)?.versionCode?.toLong()
                    }
                    val versionPart = activity?.packageManager?.getPackageInfo("com.google.android.gms", 0)
                        ?.versionName?.split(" ".toRegex())?.dropLastWhile { it.isEmpty() }
                        ?.toTypedArray()?.get(0)
                    sb2.append("You are running version:\n")
                    sb2.append(versionPart)
                    sb2.append(" ")
                    sb2.append(versionCode)
                    sb2.append("\nSafetyNet requires minimum:\n")
                    sb2.append("7.3.27 7327000\n")
                } catch (e: Exception) {
                    sb2.append("Could not find GooglePlayServices on this device.\n")
                    sb2.append("Package com.google.android.gms missing.")
                }
            }
            999 -> {
                str = "fail"
                if (s.isNotEmpty()) {
                    val sb3 = StringBuilder()
                    sb3.append("fail (")
                    sb3.append(s)
                    sb3.append(")")
                    str = sb3.toString()
                }
            }
            1000 -> {
                str = "success"
                str2 = "error"
                if (s.isNotEmpty()) {
                    val sb4 = StringBuilder()
                    sb4.append("error (")
                    sb4.append(s)
                    sb4.append(")")
                    str2 = sb4.toString()
                }
            }
            1001 -> {
                str = "success"
                str2 = "fail"
                if (s.isNotEmpty()) {
                    val sb6 = StringBuilder()
                    sb6.append("fail (")
                    sb6.append(s)
                    sb6.append(")")
                    str2 = sb6.toString()
                }
            }
            1002 -> {
                str = "success"
                str2 = "fail"
                if (s.isNotEmpty()) {
                    val sb8 = StringBuilder()
                    sb8.append("fail (")
                    sb8.append(s)
                    sb8.append(")")
                    str2 = sb8.toString()
                }
            }
            else -> {
                str = "fail"
                if (s.isNotEmpty()) {
                    val sb7 = StringBuilder()
                    sb7.append("fail (")
                    sb7.append(s)
                    sb7.append(")")
                    str = sb7.toString()
                }
            }
        }
        val view: View = requireView().findViewById(Id.safety_details_request)
        (view as TextView).text = str
        if (str2 != null) {
            requireView().findViewById<View>(Id.check_details_view2).visibility = View.VISIBLE
            val view2: View = requireView().findViewById(Id.safety_details_response_validation)
            (view2 as TextView).text = str2
        }
    }

    /**
     * z true starts a check: the result, the recheck button and the details are hidden, and the
     * progress bar appears through animateOut. z false ends a check: the progress bar is hidden,
     * the result is shown, and all optional detail rows are reset to GONE. z2 is passed through as
     * the animate flag.
     */
    private fun updateViews(z: Boolean, z2: Boolean) {
        requireView().findViewById<View>(Id.check_button)?.setVisibility(View.GONE)
        if (!z) {
            requireView().findViewById<View>(Id.progress_bar)?.setVisibility(View.GONE)
        }
        if (z) {
            animateOut(requireView().findViewById<View>(Id.check_result_view), z2)
        } else {
            animateIn(requireView().findViewById<View>(Id.check_result_view), z2)
        }
        requireView().findViewById<Button>(Id.recheck_button)?.setVisibility(if (z) View.GONE else View.VISIBLE)
        requireView().findViewById<View>(Id.safety_details_cardView)?.setVisibility(if (z) View.GONE else View.VISIBLE)
        if (!z) {
            requireView().findViewById<View>(Id.check_details_view2)?.setVisibility(View.GONE)
            requireView().findViewById<View>(Id.check_details_view3)?.setVisibility(View.GONE)
            requireView().findViewById<View>(Id.check_details_basicIntegrity)?.setVisibility(View.GONE)
        }

    }

    /**
     * With z false the change is immediate: the result is hidden and the progress bar is shown.
     * With z true the circle shrinks from the top-left corner. Its radius is the full diagonal so
     * it starts covering the whole view: 200x100 gives hypot(200, 100) ≈ 223.6.
     */
    private fun animateOut(view: View, z: Boolean) {
        Logger.debug(TAG, "animateoutview")
        if (z) {
            if (Build.VERSION.SDK_INT >= 21) {
                val sqrt = (Math.hypot(view.width.toDouble(), view.height.toDouble())).toFloat()
                val animator = ViewAnimationUtils.createCircularReveal(
                    view,
                    0,
                    0,
                    sqrt,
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
            view.animate().alpha(0f).setDuration(375)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        getView()?.findViewById<View>(Id.progress_bar)?.visibility = View.VISIBLE
                    }
                }).start()
            return
        }

        view.visibility = View.INVISIBLE
        requireView().findViewById<View>(Id.progress_bar).visibility = View.VISIBLE
    }

    /**
     * z is shown in the safety_details_3 row and z2 in the basicIntegrity row. The overall
     * Passed/Failed result follows z alone.
     */
    private fun showSuccessDetails(z: Boolean, z2: Boolean) {
        setCheckResult(z)
        listener?.onStateChanged()
        (requireView().findViewById<View>(Id.safety_details_request) as TextView).setText(R.string.safety_success)
        (requireView().findViewById<View>(Id.safety_details_response_validation) as TextView).setText(R.string.safety_success)
        val view: View = requireView().findViewById(Id.safety_details_3)
        (view as TextView).setText(if (z) R.string.safety_success else R.string.safety_fail)
        requireView().findViewById<View>(Id.check_details_basicIntegrity).visibility = View.VISIBLE
        val view2: View = requireView().findViewById(Id.safety_details_basicIntegrity)
        (view2 as TextView).setText(if (z2) R.string.safety_success else R.string.safety_fail)
        requireView().findViewById<View>(Id.check_details_view3).visibility = View.VISIBLE
        requireView().findViewById<View>(Id.check_details_view2).visibility = View.VISIBLE
    }

    /**
     * The text, colour and icon all follow z, so they always agree.
     */
    private fun setCheckResult(z: Boolean) {
        (requireView().findViewById<View>(Id.check_result_txt) as TextView).text =
            if (z) "Passed" else "Failed"
        val textView: TextView = requireView().findViewById(Id.check_result_txt)
        textView.setTextColor(
            resources.getColor(if (z) R.color.green else R.color.red)
        )
        (requireView().findViewById<View>(Id.check_result_img) as ImageView).setImageResource(
            if (z) R.drawable.safety_passed else R.drawable.safety_failed
        )
    }

    /**
     * A null value is stored when a result is absent, and onViewCreated reads that back as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("safety_result", safetyNetResponse)
        outState.putParcelable("safety_error", safetyError)
        Logger.debug(TAG, "saving instance")
    }

    override fun onAttach(context: Context) {
        Logger.debug(TAG, "onattach")
        super.onAttach(context)
        try {
            listener = parentFragment as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            val sb = StringBuilder()
            sb.append(context.toString())
            sb.append(" must implement OnFragmentInteractionListener")
            throw ClassCastException(sb.toString())
        }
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
}
