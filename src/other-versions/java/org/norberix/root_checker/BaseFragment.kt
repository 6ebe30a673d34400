/*
 * Base class for the app's screen fragments. After a detach, the next requested animation is
 * replaced by an empty Animation. A companion factory builds the matching fragment from a
 * localized title.
 */
package org.norberix.root_checker

import android.content.Context
import android.support.annotation.CallSuper
import android.support.v4.app.Fragment
import android.view.animation.Animation
import java.lang.ref.WeakReference
import org.norberix.root_checker.buildinfo.BuildInfoFragment
import org.norberix.root_checker.rootinfo.RootInfoFragment
import org.norberix.root_checker.safetynet.SafetyNetFragment

abstract class BaseFragment : Fragment(){

	/**
	 * Set by onDetach and cleared by the next onCreateAnimation, so each detach suppresses only
	 * one animation.
	 */
	private var mNeedToAvoidAnimation = false

	@CallSuper
	override fun onDetach() {
		super.onDetach()
		logD("onDetach")
		mNeedToAvoidAnimation = true
	}

	override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
		var ret: Animation?
		val needToAvoidAnimation = mNeedToAvoidAnimation
		// Cleared before branching so later transitions animate normally again.
		mNeedToAvoidAnimation = false
		if (needToAvoidAnimation) {
			logD("null Animation")
			// A no-op animation skips the transition once the fragment has been detached
			ret = object : Animation() {}
		} else {
			logD("new Animation!!!")
			ret = super.onCreateAnimation(transit, enter, nextAnim)
		}
		return ret
	}

	private fun logD(msg: String) {
		// The safe call skips logging whenever MyLog is null.
		MyLog?.d(javaClass.simpleName, msg)
	}

	/**
	 * Both hooks are empty by default, so subclasses override only what they need.
	 */
	open fun showShareFab() {
	}

	open fun onFabClicked() {
	}

	companion object {
		/**
		 * Matches title against localized title strings; an unknown title, or a cleared context
		 * reference, throws.
		 */
		fun getInstance(context: WeakReference<Context>, title: String): BaseFragment {
			return when (title) {
				context.get()?.getString(R.string.root_info) -> RootInfoFragment()
				context.get()?.getString(R.string.build_info) -> BuildInfoFragment()
				context.get()?.getString(R.string.safety_net) -> SafetyNetFragment()
				else -> throw Exception("not implemented")
			}
		}
	}

	private var mTitle: String? = null
}
