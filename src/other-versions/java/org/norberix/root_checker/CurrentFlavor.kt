/*
 * Build variant with no ads: the ad methods do nothing, appType reports PRO, and the ad view is
 * hidden when the object is built.
 */
package org.norberix.root_checker

import android.view.View
import org.norberix.root_checker.utils.AppType

class CurrentFlavor(v: View, adUnit: String) {
	fun resumeAd() {}
	fun pauseAd() {}
	fun destroyAd() {}
	fun loadAd() {}
	fun setAdVisibility(adVisibility: Int) {}

	companion object {
		val appType: AppType
			get() = AppType.PRO

		const val id_menu_get_pro = 0
	}

	init {
		(v.findViewById<View>(R.id.adView) as MediatedAd).visibility = View.GONE
	}
}
