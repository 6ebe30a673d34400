/*
 * Robolectric tests of how the main activity behaves across launches. They cover the theme toggle
 * and restart, the launch actions that pick the battery screen or a tab, what survives recreation,
 * and when the share button shows. launch builds the activity through setup and then drains the
 * main looper, so posted work has run before any assertion. state captures the toolbar title, the
 * checked drawer item and the status-bar colour, so one before/after comparison covers all three.
 */
package org.norberix.rootchecker

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.a.BatteryFragment
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private fun launch(action: String?): ActivityController<RootCheckerActivity> {
        val controller = Robolectric.buildActivity(RootCheckerActivity::class.java, Intent(action)).setup()
        ShadowLooper.idleMainLooper()
        return controller
    }

    private fun RootCheckerActivity.state() = listOf(
            supportActionBar!!.title.toString(),
            findViewById<NavigationView>(R.id.nav_view).checkedItem!!.itemId,
            (findViewById<DrawerLayout>(R.id.drawer_layout).statusBarBackgroundDrawable as ColorDrawable).color)

    @Test
    fun themeItemStoresTheOtherThemeAndRestartsWithIt() {
        val light = launch(null).get()
        val item = light.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_theme)
        // In the light theme the menu item's title names the theme it switches to, which is the
        // dark one.
        assertEquals(light.getString(R.string.theme_dark), item.title)
        light.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_theme, 0)
        // The flag is stored before the restart, so the next instance can read it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(light).getBoolean("THEME_KEY", false))
        assertTrue(light.isFinishing)

        // The activity finishes and records the start of a new instance. The test builds that
        // instance from the recorded intent, because Robolectric does not start it on its own.
        val restart = shadowOf(light).nextStartedActivity
        val dark = Robolectric.buildActivity(RootCheckerActivity::class.java, restart).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(dark.getString(R.string.theme_light),
                dark.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_theme).title)
        // Both instances are checked: the dark one resolves to the night primary colour, and the
        // finished light one still resolves to the day colour.
        assertEquals(dark.getColor(R.color.primary_night), RootCheckerActivity.resolveThemeAttr(dark, 0))
        assertEquals(Color.WHITE, dark.findViewById<Button>(R.id.check_button).currentTextColor)
        assertEquals(light.getColor(R.color.primary), RootCheckerActivity.resolveThemeAttr(light, 0))
    }

    @Test
    fun launchActionsOpenBatteryScreenSafetyNetTabOrRootInfo() {
        val battery = launch("org.norberix.root_checker.Action.BATTERY_INFO").get()
        assertEquals(battery.getString(R.string.battery_info), battery.supportActionBar!!.title)
        assertEquals(R.id.nav_battery, battery.findViewById<NavigationView>(R.id.nav_view).checkedItem!!.itemId)
        assertTrue(battery.supportFragmentManager.findFragmentByTag(battery.getString(R.string.battery_info)) is BatteryFragment)

        // Each launch builds a fresh activity, so the selected tab comes only from that launch's
        // action.
        for ((action, tab) in listOf("org.norberix.root_checker.Action.SAFETY_NET" to 1,
                "org.norberix.root_checker.Action.ROOT_CHECKER" to 0)) {
            val a = launch(action).get()
            assertEquals(tab, a.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
            assertEquals(R.id.nav_root, a.findViewById<NavigationView>(R.id.nav_view).checkedItem!!.itemId)
        }
    }

    @Test
    fun recreationKeepsNavItemTitleStatusBarAndRootResult() {
        // A sticky broadcast at 40 of 100 is posted before launch, so the battery screen has
        // readings when its state is captured.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val battery = launch("org.norberix.root_checker.Action.BATTERY_INFO")
        val before = battery.get().state()
        // recreate destroys the activity and rebuilds it from its saved state. The comparison
        // shows that title, drawer item and status-bar colour come back unchanged.
        battery.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(before, battery.get().state())

        val root = launch(null)
        root.get().findViewById<View>(R.id.check_button).performClick()
        val result = { root.get().findViewById<TextView>(R.id.check_result_txt).text.toString() }
        var tries = 0
        // The root check finishes asynchronously, so the test polls until the recheck button
        // shows. It sleeps and drains the looper up to 200 times, about 10 s in all.
        while (root.get().findViewById<View>(R.id.recheck_button).visibility != View.VISIBLE && tries++ < 200) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        val shown = result()
        // Either result passes: the test checks only that it is one of the two and that it
        // survives recreation.
        assertTrue(shown == "Rooted" || shown == "Not Rooted")
        val uid = root.get().findViewById<TextView>(R.id.uid_value).text.toString()
        root.recreate()
        ShadowLooper.idleMainLooper()
        val a = root.get()
        // Only title and drawer item are compared after this recreate; the status-bar colour is
        // left out.
        assertEquals(listOf(a.getString(R.string.app_name), R.id.nav_root), a.state().take(2))
        assertEquals(shown, result())
        assertEquals(uid, a.findViewById<TextView>(R.id.uid_value).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.check_result_view).visibility)
    }

    @Test
    fun shareButtonFollowsTheStateOfTheCurrentTab() {
        val a = launch(null).get()
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        val fab = a.findViewById<FloatingActionButton>(R.id.share_fab)
        val tabbed = a.supportFragmentManager.findFragmentByTag(a.getString(R.string.root_info)) as TabbedFragment
        // Selects the given tab, or with null calls onStateChanged to stand for the current tab's
        // check ending. It then reports whether the share button is visible.
        val shownOn = { tab: Int? ->
            if (tab != null) tabs.getTabAt(tab)!!.select() else tabbed.onStateChanged()
            ShadowLooper.idleMainLooper()
            fab.visibility == View.VISIBLE
        }
        // The initial Root info tab has not run its check, so the button starts hidden.
        assertFalse(fab.visibility == View.VISIBLE)
        assertTrue(shownOn(2))          // Build info always shares
        assertFalse(shownOn(1))         // SafetyNet before its check
        assertTrue(shownOn(null))       // its check ends while it is current
        assertFalse(shownOn(0))         // Root info before its check
        assertFalse(shownOn(null))      // SafetyNet ends while another tab is current: no change
        assertTrue(shownOn(1))          // the SafetyNet flag was kept
    }
}
