/*
 * Hosts two screens, a tabbed root checker and a battery view, switched from a navigation drawer,
 * and recolors the toolbar, tabs, battery bar and status bar to match each. A drawer selection
 * first animates colors through updateForNavItem, then posts a NavigationRunnable that swaps
 * fragments. It also moves a battery broadcast receiver on or off. The battery receiver turns each
 * charge broadcast into a color and animates to it only while the battery screen is current.
 * navId, batteryColor and statusBarColor are the shared state, and the last two survive recreation
 * through the saved-state bundle.
 */
package org.norberix.rootchecker

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.analytics.core.Analytics

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout

import org.norberix.rootchecker.a.BatteryFragment
import org.norberix.rootchecker.utils.AppUtils
import org.norberix.rootchecker.utils.BuildInfo
import org.norberix.root_checker_pro.R

/**
 * Keeps the alpha byte and scales each RGB channel to 80%, with integer division. For example,
 * 0xFF3F51B5 gives red 63→50, green 81→64 and blue 181→144, with alpha still 255. The result is
 * used for status-bar shades.
 */
private fun dimColor(color: Int): Int {
    return (Color.alpha(color) * 100 / 100 shl 24
            or (Color.red(color) * 80 / 100 shl 16)
            or (Color.green(color) * 80 / 100 shl 8)
            or (Color.blue(color) * 80 / 100))
}

/**
 * Main activity that hosts the root checker and battery info screens.
 */
class RootCheckerActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, TabbedFragment.OnFragmentInteractionListener {
    /**
     * Fragment whose onInit or onRelease is called; it is not set when onCreate restores from
     * saved state, so the share click looks it up then.
     */
    internal var currentFragment: BaseFragment? = null
    private var primaryColor : Int = 0
    private var darkTheme : Boolean = false
    private var statusBarColor: Int = 0
    lateinit var statusTextView: TextView
    /**
     * Drawer item of the screen being shown; null only before onCreate sets it.
     */
    private var navId: Int? = null
    /**
     * Target color of the battery screen, updated by every battery broadcast; it starts at 0, so
     * the first battery animation runs toward 0 until a broadcast arrives.
     */
    private var batteryColor: Int = 0
    private var batteryColorFull: Int = 0
    private var warningColor: Int = 0
    private var batteryColorEmpty: Int = 0
    companion object {
        internal val TAG = RootCheckerActivity::class.java.simpleName

        /**
         * Maps 0, 1 and 2 to the primary, primary-dark and accent theme colors and throws
         * IllegalArgumentException for any other index. On Lollipop and later the framework
         * attributes are used, and below that an attribute of the same name is looked up in the
         * app's own package. The returned value is the resolved color data.
         */
        internal fun resolveThemeAttr(context: Context, attr: Int): Int {
            var attrId: Int
            val attrName: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                when (attr) {
                    0 -> attrId = android.R.attr.colorPrimary
                    1 -> attrId = android.R.attr.colorPrimaryDark
                    2 -> attrId = android.R.attr.colorAccent
                    else -> throw IllegalArgumentException()
                }
            } else {
                when (attr) {
                    0 -> attrName = "colorPrimary"
                    1 -> attrName = "colorPrimaryDark"
                    2 -> attrName = "colorAccent"
                    else -> throw IllegalArgumentException()
                }
                attrId = context.resources.getIdentifier(
                        attrName, "attr", context.packageName)
            }
            val typedValue = TypedValue()
            context.theme.resolveAttribute(attrId, typedValue, true)
            return typedValue.data
        }
    }

    /**
     * Registered only while the battery screen is selected (onStart, onNavigationItemSelected) and
     * unregistered in onStop or when another screen is selected.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // With level 50 and scale 100, pct is 0.5; if both extras are missing, -1 / -1 gives
            // 1.0.
            val pct = batteryLevel.toFloat() / batteryScale
            this@RootCheckerActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    Logger.debug(TAG, "onReceive battery broadcast receiver")
                    val batteryDisplay = findViewById<FloatingActionButton>(R.id.battery_fab)
                    if (batteryDisplay != null) {
                        String.format("%.0f", pct * 100)
                    }
                    // Weighted by 1 - pct, so the full and empty colors blend as the charge falls,
                    // then darkened by an amount that depends on the theme.
                    val rampColor = AppUtils.blendColors(1f - pct,
                            batteryColorFull, batteryColorEmpty)
                    val desiredColor: Int
                    if (darkTheme) {
                        desiredColor = AppUtils.darken(rampColor, 80)
                    } else {
                        desiredColor = AppUtils.darken(rampColor, 100)
                    }

                    // The new color is always stored, but it is animated only when the battery
                    // screen is current; on the root screen it waits for updateForNavItem to use
                    // it as the target.
                    if (batteryColor != desiredColor) {
                        val previousColor = batteryColor
                        batteryColor = desiredColor
                        val navId = navId
                        when (navId) {
                            null -> return
                            R.id.nav_battery -> animateColors(false, batteryColor, previousColor)
                        }
                    }
                }
            })
        }
    }

    /**
     * On LG devices running API 16 or lower, the menu key opens the options menu on key up.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming the menu key-down on these devices leaves the matching key-up to onKeyUp,
        // which opens the menu itself.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ("LGE".equals(Build.BRAND, ignoreCase = true) &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ("LGE".equals(Build.BRAND, ignoreCase = true) &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                openOptionsMenu()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Runs two 375 ms animators side by side: one moves the toolbar, battery bar, tab bar and
     * KitKat bar from colorFrom to colorTo, the other moves the status bar between the dimmed
     * forms of the same colors. Passing the same color for both leaves colors unchanged but still
     * applies the visibility for the chosen screen.
     */
    fun animateColors(isRoot: Boolean, colorTo: Int, colorFrom: Int) {
        Logger.debug(TAG, "zzzzcolor changing to: " + colorTo)
        val colorDarkerTo = dimColor(colorTo)
        val colorDarkerFrom = dimColor(colorFrom)
        // Stored as the final dimmed color at once, so a save during the animation keeps the
        // target rather than an in-between shade.
        statusBarColor = colorDarkerTo
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        val statusBarColorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
                colorDarkerFrom, colorDarkerTo)

        colorAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
                if (toolbar != null) {
                    toolbar.setBackgroundColor(animator.animatedValue as Int)
                }
                // Every frame also sets visibility: the root screen shows the tabs and hides the
                // battery bar, and the else branch does the reverse.
                if (isRoot) {
                    val batteryToolbar = findViewById<LinearLayout>(R.id.toolbar_battery)
                    if (batteryToolbar != null) {
                        batteryToolbar.setBackgroundColor(animator.animatedValue as Int)
                    }
                    val batteryToolbarVisibility = findViewById<LinearLayout>(R.id.toolbar_battery)
                    if (batteryToolbarVisibility != null) {
                        batteryToolbarVisibility.visibility = View.GONE
                    }
                    val tabBar = findViewById<TabLayout>(R.id.tabs)
                    if (tabBar != null) {
                        tabBar.setBackgroundColor(animator.animatedValue as Int)
                    }
                    val tabBarVisibility = findViewById<TabLayout>(R.id.tabs)
                    if (tabBarVisibility != null) {
                        tabBarVisibility.visibility = View.VISIBLE
                    }
                    val kitkatBar = findViewById<FrameLayout>(R.id.kitkat_bar)
                    if (kitkatBar != null) {
                        kitkatBar.setBackgroundColor(animator.animatedValue as Int)
                    }
                } else {
                    val batteryToolbar = findViewById<LinearLayout>(R.id.toolbar_battery)
                    if (batteryToolbar != null) {
                        batteryToolbar.setBackgroundColor(animator.animatedValue as Int)
                    }
                    val batteryToolbarVisibility = findViewById<LinearLayout>(R.id.toolbar_battery)
                    if (batteryToolbarVisibility != null) {
                        batteryToolbarVisibility.visibility = View.VISIBLE
                    }
                    val tabBar = findViewById<TabLayout>(R.id.tabs)
                    if (tabBar != null) {
                        tabBar.setBackgroundColor(animator.animatedValue as Int)
                    }
                    val tabBarVisibility = findViewById<TabLayout>(R.id.tabs)
                    if (tabBarVisibility != null) {
                        tabBarVisibility.visibility = View.GONE
                    }
                    val kitkatBar = findViewById<FrameLayout>(R.id.kitkat_bar)
                    if (kitkatBar != null) {
                        kitkatBar.setBackgroundColor(animator.animatedValue as Int)
                    }
                }
            }
        })
        statusBarColorAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val color = animator.animatedValue as Int
                val statusBarDrawable = ColorDrawable(color)
                val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
                if (drawerLayout != null) {
                    drawerLayout.setStatusBarBackground(statusBarDrawable)
                }
            }
        })

        colorAnimation.duration = 375
        colorAnimation.startDelay = 0
        colorAnimation.start()
        statusBarColorAnimation.duration = 375
        statusBarColorAnimation.startDelay = 0
        statusBarColorAnimation.start()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and setContentView inflate any views,
        // so the preference is read first.
        darkTheme = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean("THEME_KEY", false)
        if (darkTheme) {
            setTheme(R.style.AppThemeDark)
        } else {
            setTheme(R.style.AppTheme)
        }
        super.onCreate(savedInstanceState)
        Analytics.getInstance()

        setContentView(R.layout.activity_main)

        statusTextView = findViewById(R.id.status_textview)
        primaryColor = resolveThemeAttr(this, 0)


        val shareFab = findViewById<FloatingActionButton>(R.id.share_fab)
        shareFab?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // After restoration currentFragment can be null, so the visible fragment is found
                // through the same title tags used when fragments are added.
                if (currentFragment == null) {
                    val fm = supportFragmentManager
                    var frag = fm.findFragmentByTag(getString(R.string.root_info))
                    if (frag != null && frag.isVisible) {
                        this@RootCheckerActivity.currentFragment = frag as BaseFragment
                    } else {
                        frag = fm.findFragmentByTag(getString(R.string.battery_info))
                        if (frag != null && frag.isVisible) {
                            this@RootCheckerActivity.currentFragment = frag as BaseFragment
                        }
                    }
                }
                this@RootCheckerActivity.currentFragment?.onRelease()
            }
        })

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        batteryColorFull = 0x689F38
        warningColor = 0xFFFFFF00.toInt()
        batteryColorEmpty = 0xD32F2F
        val params = toolbar?.layoutParams as AppBarLayout.LayoutParams
        // The toolbar scrolls away with content, comes back on any upward scroll and snaps to
        // fully shown or hidden.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP


        var actionBar = supportActionBar
        if (actionBar != null) {

            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_share)
        }

        actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val toggle = ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(toggle)
        }
        // syncState brings the drawer indicator in line with the drawer's current open or closed
        // state.
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        val fm = supportFragmentManager
        // A fresh start chooses the screen from the intent action. The battery action opens
        // BatteryFragment, any other non-null action is passed to TabbedFragment, and a null
        // action uses the default.
        if (savedInstanceState == null) {
            val defaultAction = "root_checker"
            statusBarColor = resolveThemeAttr(this, 1)
            navId = R.id.nav_root

            var title = getString(R.string.root_info)
            val action = intent.action
            val ft = fm.beginTransaction()

            currentFragment = TabbedFragment.newInstance(defaultAction)
            if (action != null) {
                Logger.debug(TAG, "action = " + action)
                if (action == "org.norberix.root_checker.Action.BATTERY_INFO") {
                    currentFragment = BatteryFragment()
                    navId = R.id.nav_battery
                    title = getString(R.string.battery_info)
                    val actionBar2 = supportActionBar
                    if (actionBar2 != null) {
                        actionBar2.setTitle(title)
                    }
                } else {
                    currentFragment = TabbedFragment.newInstance(action)
                }
            }
            // The tag is the screen's title string, which NavigationRunnable and the share click
            // use to find this fragment later.
            ft.add(R.id.main_fragment, currentFragment!!, title).commit()

        } else {
            // Restores the saved status-bar color and screen, then reapplies that screen's colors
            // without animating from another color.
            statusBarColor = savedInstanceState.getInt("status_bar_color")
            navId = savedInstanceState.getInt("nav_id")
            updateForNavItem(navId!!, false)

            // These visibilities are set right away, while the animator started by
            // updateForNavItem also sets them in its update listener.
            val battery_toolbar = findViewById<LinearLayout>(R.id.toolbar_battery)
            if (battery_toolbar != null) {
                battery_toolbar.visibility = View.VISIBLE
            }
            val tabBarVisibility = findViewById<TabLayout>(R.id.tabs)
            if (tabBarVisibility != null) {
                tabBarVisibility.visibility = View.GONE
            }
        }
        navigationView.setCheckedItem(navId!!)

        // Applied directly so the status bar is colored before any animation frame runs.
        val statusBarDrawable = ColorDrawable(statusBarColor)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer != null) {
            drawer.setStatusBarBackground(statusBarDrawable)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_options, menu)
        val menuItem = menu.findItem(R.id.menu_theme)
        // The item is labeled with the theme it would switch to, not the current one.
        menuItem.title = getString(if (darkTheme) R.string.theme_light else R.string.theme_dark)
        return true
    }

    override fun onBackPressed() {
        // An open drawer takes the back press first; only a closed drawer lets the activity handle
        // it.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        val id = item.itemId
        // Choosing the screen already shown only closes the drawer.
        if (navId != null) {
            if (id == navId) {
                return true
            }
        }
        updateForNavItem(id, true)
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_right, R.anim.fade_in, R.anim.fade_in)
        // The colors begin animating at once, and the fragment swap follows 100 ms later on this
        // thread's looper using the transaction begun here.
        Handler().postDelayed(NavigationRunnable(this, id, fm, ft), 100)
        // navId still holds the previous screen here, so the receiver is unregistered only when
        // leaving the battery screen; this check has to come before navId is overwritten.
        if (navId == R.id.nav_battery) {
            unregisterReceiver(batteryReceiver)
        }
        navId = id
        if (id == R.id.nav_battery) {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state as
            // soon as it is registered.
            this.registerReceiver(this.batteryReceiver, ifilter)
        }
        return true
    }

    /**
     * Picks the FAB state, bar colors and title for a screen. With animate false, the from and to
     * colors are equal, so only the colors and visibility are applied. For the root screen the
     * target is primaryColor starting from batteryColor. For the battery screen the target is
     * batteryColor starting from primaryColor.
     */
    private fun updateForNavItem(navItemId: Int, animate: Boolean) {
        val from = batteryColor
        var title: String? = null
        if (navItemId == R.id.nav_root) {
            val fab = findViewById<FloatingActionButton>(R.id.battery_fab)
            if (fab != null) {
                fab.hide()
            }
            val batteryFab = findViewById<FloatingActionButton>(R.id.battery_fab)
            if (batteryFab != null) {
                batteryFab.visibility = View.GONE
            }

            val to = primaryColor
            animateColors(true, to, if (animate) from else to)
            title = getString(R.string.app_name)
        } else {
            val fab = findViewById<FloatingActionButton>(R.id.battery_fab)
            if (fab != null) {
                fab.show()
            }
            val batteryFab = findViewById<FloatingActionButton>(R.id.battery_fab)
            if (batteryFab != null) {
                batteryFab.visibility = View.VISIBLE
            }
            run({
                val fab = findViewById<FloatingActionButton>(R.id.share_fab)
                if (fab != null) {
                    fab.hide()
                }
            })

            val to = from
            animateColors(false, to, if (animate) primaryColor else to)
            title = getString(R.string.battery_info)
        }
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_theme -> {
                // The activity is recreated with its own intent, so onCreate reads the flipped
                // preference and applies the other theme.
                PreferenceManager
                        .getDefaultSharedPreferences(this).edit()
                        .putBoolean("THEME_KEY", !darkTheme).apply()
                val intent = getIntent()
                finish()
                startActivity(intent)
            }

            // Menu item id 0 opens the pro version's store listing.
            0 -> BuildInfo.openProVersionInMarket(this)
            else -> {
            }
        }
        return false
    }

    override fun onStop() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered, as on the root screen, and that case is ignored.
            unregisterReceiver(batteryReceiver)
        } catch (e: IllegalArgumentException) {
            // do nothing
        }

        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.debug(TAG, "save status " + statusBarColor)
        // This is the target dimmed color stored by animateColors or restored earlier, which
        // onCreate reads back.
        outState.putInt("status_bar_color", statusBarColor)
        val navId = navId
        if (navId != null) {
            outState.putInt("nav_id", navId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Pairs with onStop: the receiver is registered again only if the battery screen was
        // current.
        val navId = navId ?: return
        if (navId == R.id.nav_battery) {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            this.registerReceiver(this.batteryReceiver, ifilter)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Shows or hides the share button with the FAB's own animation.
     */
    fun setShareFabVisible(visible: Boolean) {
        if (visible) {
            val fab = findViewById<FloatingActionButton>(R.id.share_fab)
            if (fab != null) {
                fab.show()
            }
        } else {
            val fab = findViewById<FloatingActionButton>(R.id.share_fab)
            if (fab != null) {
                fab.hide()
            }
        }
    }

    /**
     * Tab changes only affect the share button on the root screen; on the battery screen, or
     * before navId is set, they are ignored.
     */
    override fun onTabStateChanged(canShare: Boolean) {
        val navId = this.navId
        when (navId) {
            null -> return
            R.id.nav_root -> setShareFabVisible(canShare)
        }
    }
}
