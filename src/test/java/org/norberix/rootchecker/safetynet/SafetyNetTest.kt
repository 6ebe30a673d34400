/*
 * Each test starts the activity on the SafetyNet tab through its action intent and pauses the
 * client's host looper. It then presses Check and either lets the real client fail or builds an
 * answer itself. answer copies the pending request's values from the fragment's client into the
 * payload, so every check passes unless a test edits one field to break it. assertVerdict and rows
 * read the status card, and finish tears down the activity and then drains the host.
 */
package org.norberix.rootchecker.safetynet

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.scottyab.safetynet.c_2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.forgetFileProviderPaths
import org.norberix.rootchecker.RootCheckerActivity
import org.norberix.rootchecker.TabbedFragment
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Drives the SafetyNet tab as a user does. Check sends the request through the real SafetyNet
 * client, whose work runs on the Play services thread "GoogleApiHandler". The tests hold that
 * thread while the request is sent, so the host answers in a fixed order, and hand the
 * listeners the fragment registered the answers they build.
 */
@RunWith(RobolectricTestRunner::class)
class SafetyNetTest {
    /**
     * Set by start(), which every test calls first. finish() needs it afterwards.
     */
    private lateinit var controller: ActivityController<RootCheckerActivity>
    /**
     * A getter, so that after recreate() it returns the new activity.
     */
    private val activity get() = controller.get()
    private lateinit var host: Looper

    private fun start() {
        controller = Robolectric.buildActivity(RootCheckerActivity::class.java,
                Intent("org.norberix.root_checker.Action.SAFETY_NET")).setup()
        idle()
        SafetyNet.getClient(activity) // starts the client's request thread if not yet running
        host = ShadowLooper.getAllLoopers().single { it.thread.name == "GoogleApiHandler" }
        // While the host is paused, the client's work stays queued until it is unpaused or idled.
        shadowOf(host).pause()
    }

    /** Closes the activity, then lets the client fail what is still waiting, so nothing is left over. */
    @After
    fun finish() {
        // The host is left paused until the activity is gone. Its queued work then runs, and
        // settle() delivers whatever that posts to the main thread.
        controller.pause().stop().destroy()
        shadowOf(host).unPause()
        settle()
    }

    /**
     * Runs main-looper tasks that fall due within one second, which lets the progress animation
     * run.
     */
    private fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    /** Lets the client's thread work off its queue, then the main thread take its answers. */
    private fun settle() {
        // The host runs first, so the answers it posts are waiting when the main looper is idled.
        shadowOf(host).idle()
        idle()
    }

    /**
     * The fragment is looked up again on every call, so after recreate() it is the new one.
     */
    private fun fragment() = activity.supportFragmentManager.fragments.filterIsInstance<TabbedFragment>()
            .single().childFragmentManager.fragments.filterIsInstance<SafetyNetFragment>().single()

    /**
     * The client field is private, so it is read through reflection.
     */
    private fun client() = SafetyNetFragment::class.java.getDeclaredField("safetyNetClient")
            .apply { isAccessible = true }.get(fragment()) as c_2

    private fun view(id: Int): View = fragment().requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    private fun shareShown() = activity.findViewById<View>(R.id.share_fab).visibility == View.VISIBLE

    /** Presses Check (or Recheck once a result is shown) and lets the progress animation run. */
    private fun press() {
        // Once a result is shown, the Check button is gone and Recheck must be pressed instead.
        view(if (shown(R.id.recheck_button)) R.id.recheck_button else R.id.check_button).performClick()
        idle()
    }

    /**
     * URL-safe Base64 with no line wrap and no padding, the form the JWS segments use.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** Hands the success listener a JWS whose payload answers the pending request, after [edit]. */
    private fun answer(jws: String? = null, edit: (JSONObject) -> Unit = {}) {
        val c = client()
        // The nonce is the client's stored bytes in standard Base64. The timestamp is 1500 ms
        // after the client's value, which is inside the allowed window, while 11 minutes before it
        // fails.
        val payload = JSONObject().put("nonce", Base64.encodeToString(c.b, Base64.NO_WRAP))
                .put("timestampMs", c.c_4 + 1500).put("apkPackageName", c.d_3)
                .put("apkCertificateDigestSha256", JSONArray(c.e)).put("apkDigestSha256", c.f)
                .put("ctsProfileMatch", true).put("basicIntegrity", true).also(edit)
        // A JWS with three dot-separated segments: header, payload and a fixed signature segment.
        val result = jws ?: (b64("{\"alg\":\"RS256\"}") + "." + b64(payload.toString()) + ".c2ln")
        // The response is built by hand and given a result object that carries the JWS and a
        // success status.
        val response = SafetyNetApi.AttestationResponse()
        response.setResult(object : SafetyNetApi.zza {
            override fun getJwsResult() = result
            override fun getStatus() = Status.RESULT_SUCCESS
        })
        // The response goes straight to the success listener obtained through c_2.d, with no call
        // to the host.
        c_2.d(c).onSuccess(response)
        idle()
    }

    private fun assertVerdict(passed: Boolean) {
        val txt = view(R.id.check_result_txt) as TextView
        assertEquals(if (passed) "Passed" else "Failed", txt.text.toString())
        assertEquals(activity.getColor(if (passed) R.color.green else R.color.red), txt.currentTextColor)
        assertEquals(if (passed) R.drawable.safety_passed else R.drawable.safety_failed,
                shadowOf((view(R.id.check_result_img) as ImageView).drawable).createdFromResId)
        // The verdict state: the result view, Recheck and the details card are shown, while Check
        // and the progress bar are hidden.
        assertTrue(shown(R.id.check_result_view) && shown(R.id.recheck_button) && !shown(R.id.check_button)
                && !shown(R.id.progress_bar) && shown(R.id.safety_details_cardView))
    }

    /** Request, validation, CTS and basic-integrity rows; null for a hidden row. */
    private fun rows() = listOf(text(R.id.safety_details_request),
            text(R.id.safety_details_response_validation).takeIf { shown(R.id.check_details_view2) },
            text(R.id.safety_details_3).takeIf { shown(R.id.check_details_view3) },
            text(R.id.safety_details_basicIntegrity).takeIf { shown(R.id.check_details_basicIntegrity) })

    @Test
    fun checkSendsRequestThroughClientAndShowsItsFailure() {
        start()
        assertTrue(!shareShown() && !shown(R.id.progress_bar))
        press()
        val c = client()
        assertTrue(shown(R.id.progress_bar) && !shown(R.id.check_button) && !shown(R.id.check_result_view)
                && !shown(R.id.safety_details_cardView))
        // The request is pending, and its 32 bytes are what answer() sends back as the nonce.
        assertTrue(c.i && c.b!!.size == 32 && c.d_3 == activity.packageName)
        // Play services is missing here: the real client asks the user to fix that and keeps the
        // request waiting; cancelling its dialog fails the request.
        shadowOf(host).unPause()
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && c.i && shown(R.id.progress_bar))
        // Cancelling the dialog fails the request, and the request row shows status 17 with the
        // client's message.
        dialog.cancel()
        settle()
        assertVerdict(false)
        assertEquals(listOf("fail (17: Error resolution was canceled by the user, original error message: "
                + "CANCELED: null)", null, null, null), rows())
        assertTrue(shareShown())
    }

    @Test
    fun answersShowPassedThenFailedVerdict() {
        start()
        press()
        answer()
        assertVerdict(true)
        assertEquals(listOf("success", "success", "success", "success"), rows())
        assertTrue(shareShown())

        press()
        assertTrue(shown(R.id.progress_bar) && !shown(R.id.recheck_button) && !shown(R.id.safety_details_cardView))
        answer { it.put("ctsProfileMatch", false) }
        assertVerdict(false)
        assertEquals(listOf("success", "success", "fail", "success"), rows())
        press()
        answer { it.put("basicIntegrity", false) }
        // The verdict follows ctsProfileMatch alone. A false basicIntegrity still gives Passed,
        // and only its own row shows fail.
        assertVerdict(true)
        assertEquals(listOf("success", "success", "success", "fail"), rows())
    }

    @Test
    fun eachErrorCodeShowsItsRows() {
        start()
        // Every failed validation or JWS parse hides the CTS and basic-integrity rows, and a
        // failed request hides the validation row as well.
        val cases = listOf<Pair<() -> Unit, List<String?>>>(
                { answer { it.put("nonce", "AAAA") } } to listOf("success", "fail (nonce mismatch)", null, null),
                { answer { it.put("apkPackageName", "com.other") } } to
                        listOf("success", "fail (package name mismatch: com.other)", null, null),
                { answer { it.put("timestampMs", client().c_4 - 11 * 60_000) } } to
                        listOf("success", "fail (timestamp too far from request time)", null, null),
                { answer { it.put("apkCertificateDigestSha256", JSONArray(listOf("Zm9v"))) } } to
                        listOf("success", "fail (apk certificate digest mismatch)", null, null),
                { answer("eyJ9.e30") } to listOf("success", "error (JWS is not header.payload.signature)", null, null),
                { answer("eyJ9.e30@.c2ln") } to listOf("success", "error (bad Base64 in JWS payload)", null, null),
                { answer("eyJ9.${b64("[1]")}.c2ln") } to listOf("success", "error (bad JSON in JWS payload)", null, null),
                { c_2.c(client()).onFailure(ApiException(Status(2, "update"))); idle() } to
                        listOf("fail (2: update)", null, null, null),
                { c_2.c(client()).onFailure(RuntimeException()); idle() } to listOf("fail", null, null, null))
        // All cases run on the same activity. From the second case on, press() uses Recheck.
        for ((act, expected) in cases) {
            press()
            act()
            assertVerdict(false)
            assertEquals(expected, rows())
        }
    }

    @Test
    fun recreationRestoresResultOrError() {
        start()
        // Recreated while Check's animation runs: its end finds the old view gone.
        view(R.id.check_button).performClick()
        controller.recreate()
        idle()
        // The interrupted run is dropped, and the new view shows Check again with no progress.
        assertTrue(shown(R.id.check_button) && !shown(R.id.progress_bar))
        press()
        answer { it.put("ctsProfileMatch", false) }
        // A shown result, CTS failure included, is restored after recreation.
        controller.recreate()
        idle()
        assertVerdict(false)
        assertEquals(listOf("success", "success", "fail", "success"), rows())
        assertTrue(shareShown())

        press()
        answer { it.put("nonce", "AAAA") }
        // A validation error is restored after recreation, with its rows.
        controller.recreate()
        idle()
        assertVerdict(false)
        assertEquals(listOf("success", "fail (nonce mismatch)", null, null), rows())
    }

    @Test
    fun shareButtonSharesPngOfSafetyCard() {
        start()
        press()
        answer()
        forgetFileProviderPaths()
        activity.findViewById<View>(R.id.share_fab).performClick()
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Screenshot", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // Uses the typed getParcelableExtra overloads, where RootInfoTest uses the untyped ones.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://${activity.packageName}.provider/files/screenshot.png", uri.toString())
        val png = activity.getFileStreamPath("screenshot.png").readBytes()
        val card = view(R.id.safety_status_cardView)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Guards against the size comparison passing only because both sizes are zero.
        assertTrue(card.width > 0)
        assertEquals(listOf(card.width, card.height), listOf(bitmap.width, bitmap.height))
        assertTrue(shown(R.id.recheck_button))
    }
}
