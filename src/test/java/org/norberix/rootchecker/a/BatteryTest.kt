/*
 * Robolectric tests of the battery screen, reached either from the drawer or through the battery
 * launch action. battery posts a sticky ACTION_BATTERY_CHANGED with a fixed voltage of 4123 mV and
 * temperature of 285 tenths, and optionally technology and health. It also sets the shadow
 * BatteryManager's current in microamperes. navigate selects a drawer item and idles 150 ms. The
 * tests then advance the looper by chosen amounts to pass source detection and periodic refreshes,
 * and read the six text views and the bar colours.
 */
package org.norberix.rootchecker.a

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import org.robolectric.RuntimeEnvironment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.RootCheckerActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBatteryManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BatteryTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun battery(status: Int, level: Int, microAmps: Long?, allExtras: Boolean = true) {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 285)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
        if (allExtras) intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
        app.sendStickyBroadcast(intent)
        // With null the current-now property is not set at all, so the shadow keeps its default
        // for this test.
        if (microAmps != null) Shadow.extract<ShadowBatteryManager>(app.getSystemService(BatteryManager::class.java))
            .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microAmps)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun navigate(activity: RootCheckerActivity, id: Int) {
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        idle(150)
    }

    private fun text(a: RootCheckerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun readings(a: RootCheckerActivity) =
        listOf(R.id.amp_textView, R.id.tech_textView, R.id.health_textView, R.id.volt_textView,
            R.id.temp_textView, R.id.status_textview).map { text(a, it) }
    private fun toolbarColor(a: RootCheckerActivity) =
        (a.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color

    @Test
    fun drawerBatteryDetectsSourceOnceThenShowsRefreshesAndColoursReadings() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 1_500_000)
        val activity = Robolectric.buildActivity(RootCheckerActivity::class.java).setup().get()
        navigate(activity, R.id.nav_battery)
        // Right after opening, detection is still running: the progress indicator shows and the
        // card is invisible rather than gone, so it keeps its layout space.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setup_progress).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.myCardView).visibility)

        idle(2000)
        // After 2 s, detection has stored its result as method 1 in the activity's private
        // preferences. The launch-action test seeds this same value.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("battery_method", -1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.setup_progress).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.myCardView).visibility)
        idle(600)
        // The expected texts trace SamplerState: 1,500,000 µA shows as 1500 mA, 4123 mV as 4.123
        // V, 285 tenths as 28.5 °C, health overheat as overheated, and level 45 of 100 as 45%.
        assertEquals(listOf("1500 mA", "Li-ion", "overheated", "4.123 V", "28.5 °C", "Charging 45%"), readings(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar_battery).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabs).visibility)
        // These colour constants belong to this charging state. A later reading with another
        // status and level is expected to give a different toolbar colour.
        assertEquals(0xFF96A52B.toInt(), toolbarColor(activity))
        assertEquals(0xFF788422.toInt(), (activity.findViewById<DrawerLayout>(R.id.drawer_layout)
            .statusBarBackgroundDrawable as ColorDrawable).color)

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 90, 800_000)
        // 4 s of looper time lets at least one refresh pick up the new broadcast and current.
        idle(4000)
        // Only the current and the status are compared here: 800,000 µA while discharging shows as
        // -800 mA.
        assertEquals(listOf("-800 mA", "Discharging 90%"), readings(activity).let { listOf(it[0], it[5]) })
        assertEquals(0xFF5F8C2E.toInt(), toolbarColor(activity))
    }

    @Test
    fun launchActionSkipsSavedDetectionAndShowsFullBatteryWithMissingExtras() {
        // Full status, no current set, and no technology or health extras, yet the readings must
        // still fill in.
        battery(BatteryManager.BATTERY_STATUS_FULL, 100, null, allExtras = false)
        // The stored detection result makes the launch skip detection, so the card is already
        // visible after only 10 ms.
        app.getSharedPreferences(RootCheckerActivity::class.java.name, Context.MODE_PRIVATE).edit().putInt("battery_method", 1).commit()
        val activity = Robolectric.buildActivity(RootCheckerActivity::class.java,
            Intent("org.norberix.root_checker.Action.BATTERY_INFO")).setup().get()
        idle(10)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.setup_progress).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.myCardView).visibility)
        idle(600)
        // A full battery shows its status text in place of the current. The missing technology
        // extra gives an empty text, and the missing health extra falls back to good.
        assertEquals(listOf("Fully Charged", "", "good", "4.123 V", "28.5 °C", "Fully Charged 100%"), readings(activity))
        assertEquals(0xFF53872F.toInt(), toolbarColor(activity))
    }

    @Test
    fun powerUsageButtonOpensSummaryOnlyWhenSomethingResolvesIt() {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50, 300_000)
        val controller = Robolectric.buildActivity(RootCheckerActivity::class.java).setup()
        val activity = controller.get()
        navigate(activity, R.id.nav_battery)
        idle(2600)
        assertEquals("-300 mA", text(activity, R.id.amp_textView))
        val fab = activity.findViewById<View>(R.id.battery_fab)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        // When nothing resolves the power-usage intent, a click starts no activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        val summary = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
        // Registering a resolver for the summary intent makes the same click start it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(summary,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "PowerUsage" } })
        fab.performClick()
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).nextStartedActivity.action)

        // Back from the power-usage screen, the readings refresh again.
        controller.pause().stop()
        // This broadcast is posted while the activity is stopped, so only a refresh after resume
        // can show 60% and 700 mA.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 60, 700_000)
        controller.restart().start().resume()
        idle(2600)
        assertEquals(listOf("700 mA", "Charging 60%"), readings(activity).let { listOf(it[0], it[5]) })
    }

    @Test
    fun rootCheckerFromDrawerRestoresTabsThemeColourAndShareButtonAndStopsReadings() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 1_500_000)
        val activity = Robolectric.buildActivity(RootCheckerActivity::class.java).setup().get()
        val primary = toolbarColor(activity)
        // Tab 2 is selected first, so that returning to the root screen can show the share button
        // coming back for that tab.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        idle(10)
        navigate(activity, R.id.nav_battery)
        idle(2600)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.share_fab).visibility)
        assertEquals("Charging 45%", text(activity, R.id.status_textview))

        navigate(activity, R.id.nav_root)
        idle(400)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabs).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toolbar_battery).visibility)
        assertEquals(primary, toolbarColor(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.share_fab).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.battery_fab).visibility)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)

        // A changed broadcast after leaving the battery screen must not reach the views. Status
        // text and toolbar colour stay as they were, which shows that the readings stopped.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20, 800_000)
        idle(4000)
        assertEquals("Charging 45%", text(activity, R.id.status_textview))
        assertEquals(primary, toolbarColor(activity))

        // A later visit skips detection.
        navigate(activity, R.id.nav_battery)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.setup_progress).visibility)
        idle(600)
        // The status now reflects the latest broadcast at 20%, so refreshing has resumed.
        assertEquals("Discharging 20%", text(activity, R.id.status_textview))
    }
}
