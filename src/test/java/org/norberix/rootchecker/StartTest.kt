/*
 * Checks the default launch: the activity opens with three tabs in the order Root info, SafetyNet,
 * Build info, with the first one selected and the app name as the toolbar title. The looper is
 * drained after setup so that any posted setup work has run before the tabs are read.
 */
package org.norberix.rootchecker

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.norberix.root_checker_pro.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensThreeTabsWithRootInfoSelected() {
        val activity = Robolectric.buildActivity(RootCheckerActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Root info", "SafetyNet", "Build info"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
    }
}
