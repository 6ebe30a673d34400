/*
 * Performs the fragment swap for a drawer selection, posted by the activity shortly after its
 * color animation starts. Both screens are found by their title-string tags. The outgoing one is
 * taken out of view, and the incoming one is shown or created under its tag. That fragment is
 * stored as the activity's current fragment, and the transaction the caller began is committed.
 */
package org.norberix.rootchecker

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import org.norberix.rootchecker.a.BatteryFragment
import org.norberix.root_checker_pro.R

/**
 * The transaction arrives begun but uncommitted; run() commits it at the end whichever branch, if
 * any, matched itemId.
 */
internal class NavigationRunnable(private val activity: RootCheckerActivity, private val itemId: Int,
                                  private val fragmentManager: FragmentManager, private val transaction: FragmentTransaction) : Runnable {
    override fun run() {
        Logger.debug(RootCheckerActivity.TAG, "nav " + itemId)
        if (itemId == R.id.nav_root) {
            val titleRoot = activity.getString(R.string.root_info)
            val titleBattery = activity.getString(R.string.battery_info)
            val oldfrag = fragmentManager.findFragmentByTag(titleBattery)
            val newfrag = fragmentManager.findFragmentByTag(titleRoot)
            Logger.debug(RootCheckerActivity.TAG, "newfrag " + newfrag)
            Logger.debug(RootCheckerActivity.TAG, "oldfrag " + oldfrag)
            // Detaching the battery fragment destroys its view, while the battery branch below
            // only hides the root fragment, so the root view stays built.
            if (oldfrag != null) {
                transaction.detach(oldfrag)
            }

            if (newfrag == null) {
                // No fragment carries the root tag yet, so one is created and added under that
                // tag, which later lookups by tag rely on.
                activity.currentFragment = TabbedFragment.newInstance("org.norberix.root_checker.Action.ROOT_CHECKER")
                transaction.add(R.id.main_fragment, activity.currentFragment!!, titleRoot)
            } else {
                activity.currentFragment = newfrag as BaseFragment
                transaction.show(newfrag)
            }

            // onInit runs whether the root fragment was just created or reused.
            activity.currentFragment?.onInit()
        } else if (itemId == R.id.nav_battery) {
            val titleRoot = activity.getString(R.string.root_info)
            val titleBattery = activity.getString(R.string.battery_info)
            val oldfrag = fragmentManager.findFragmentByTag(titleRoot)
            val newfrag = fragmentManager.findFragmentByTag(titleBattery)
            if (oldfrag != null) {
                transaction.hide(oldfrag)
            }
            if (newfrag == null) {
                activity.currentFragment = BatteryFragment()
                transaction.add(R.id.main_fragment, activity.currentFragment!!, titleBattery)
            } else {
                activity.currentFragment = newfrag as BaseFragment
                transaction.attach(newfrag)
            }
        }
        transaction.commit()
    }
}
