/*
 * Hosts two pages, a root-information fragment and a battery-information fragment, switched from a
 * navigation drawer, and recolours the toolbar, tabs and status bar to match the selected page.
 * onCreate applies the saved light or dark theme before inflating, then either adds the starting
 * fragment chosen by the intent action or restores the selected page and status-bar colour from
 * saved state. A drawer selection runs updateToolbar for the animated recolouring, switchFragment
 * for the delayed fragment transaction, and moves the battery receiver's registration. mNavId is
 * the shared record of the current page: the receiver recolours the bars only on the battery page,
 * fragments may toggle the share FAB only on the root page, and onStart re-registers the receiver
 * only for the battery page. mFragment caches the visible fragment so share-FAB clicks can be
 * forwarded to it.
 */
package org.norberix.root_checker

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.annotation.ColorInt
import android.support.design.widget.AppBarLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.design.widget.ProgressFAB
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import charger.norberix.org.batterinfo.BatteryState

import com.squareup.leakcanary.LeakCanary

import org.norberix.root_checker.batteryinfo.BatteryInfoFragment
import org.norberix.root_checker.utils.Helper
import org.norberix.root_checker.utils.Utils

/**
 * Implements the drawer's item listener and RootBuildFragment's interaction callback, so a
 * fragment can ask for the share FAB to be shown or hidden through onBaseFragmentInteraction.
 */
class RootCheckerActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, RootBuildFragment.OnFragmentInteractionListener {
    companion object {
        /**
         * Selector codes for getThemeColor; values other than these three make it throw
         * IllegalArgumentException.
         */
        private val COLOR_PRIMARY = 0
        private var COLOR_PRIMARY_DARK = 1
        private var COLOR_ACCENT = 2
        /**
         * Duration in milliseconds shared by both animators in animateStatusBar.
         */
        private var ANIM_DURATION = 375L
        private const val EXTRA_FRAGMENT = "org.norberix.root_checker.EXTRA_FRAGMENT"
        private const val BATTERY_INFO = "battery_info"
        /**
         * Bundle key for the selected drawer item id, written in onSaveInstanceState and read back
         * in onCreate.
         */
        private var NAV_ID = "nav_id"
        /**
         * Bundle key for the darkened status-bar colour, saved and restored together with NAV_ID.
         */
        private var STATUS_BAR_COLOR = "status_bar_color"
        /**
         * Boolean preference for the dark theme; read in onCreate before any view is inflated and
         * flipped by the theme menu item.
         */
        val THEME_KEY = "THEME_KEY"

        internal val TAG = RootCheckerActivity::class.java.simpleName
        /**
         * Resolves the chosen colour attribute against the context's current theme, so the result
         * follows whichever theme onCreate applied. From Lollipop the framework attributes are
         * used; on older versions the attribute with the same name in the app's own package is
         * looked up with getIdentifier.
         */
        private fun getThemeColor(c: Context, res: Int): Int {
            val attr: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (res == RootCheckerActivity.COLOR_PRIMARY) {
                    attr = android.R.attr.colorPrimary
                } else if (res == RootCheckerActivity.COLOR_PRIMARY_DARK) {
                    attr = android.R.attr.colorPrimaryDark
                } else if (res == RootCheckerActivity.COLOR_ACCENT) {
                    attr = android.R.attr.colorAccent
                } else {
                    throw IllegalArgumentException()
                }
            } else {
                var res_id: String
                if (res == RootCheckerActivity.COLOR_PRIMARY) {
                    res_id = "colorPrimary"
                } else if (res == RootCheckerActivity.COLOR_PRIMARY_DARK) {
                    res_id = "colorPrimaryDark"
                } else if (res == RootCheckerActivity.COLOR_ACCENT) {
                    res_id = "colorAccent"
                } else {
                    throw IllegalArgumentException()
                }
                attr = c.resources.getIdentifier(res_id, "attr", c.packageName)
            }
            val tv = TypedValue()
            val theme = c.theme
            // Passing true follows references, so tv.data holds the final colour value rather than
            // a reference to another resource.
            theme.resolveAttribute(attr, tv, true)
            return tv.data
        }
    }
    /**
     * Fragment currently shown; set when a page is added or switched to, and looked up by tag in
     * getFragment while it is null.
     */
    private var mFragment: BaseFragment? = null
    /**
     * Last status-bar colour applied, already darkened by generateColor; survives recreation
     * through the saved bundle.
     */
    private var mStatusBarColor: Int = 0
    /**
     * Theme primary colour used for the root page's bars, resolved after the theme is set.
     */
    private var colorRoot: Int = 0
    /**
     * Id of the selected drawer item; null until onCreate sets it.
     */
    private var mNavId: Int? = null
    /**
     * Bar colour for the battery page, recomputed from each battery broadcast; it stays 0 until
     * the first broadcast arrives.
     */
    var mColorBattery: Int = 0
    private var mColorBatteryGreen: Int = 0
    private var mColorBatteryRed: Int = 0
    private var mColorBatteryYellow: Int = 0
    private var share_fab: FloatingActionButton? = null
       /**
        * Copied from the THEME_KEY preference in onCreate; picks the style, the battery colour
        * clip and the theme menu title.
        */
       private var isDarkTheme = false
    // Updates the battery FAB and the battery colours from the battery broadcast on the UI thread
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Level becomes a fraction of scale, e.g. level 45 with scale 100 gives 0.45; if both
            // extras are missing, -1 / -1 gives 1.0.
            val rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val level: Float = (rawLevel / scale.toFloat())
            // The view updates and the animator start are run through runOnUiThread.
            this@RootCheckerActivity.runOnUiThread({
                MyLog.d(TAG, "onReceive battery broadcast receiver")
                // The ring sweeps 360 * level degrees and the text is the rounded percentage, e.g.
                // 0.45 gives 162 degrees and "45".
                if (findViewById(R.id.battery_fab) != null) {
                    (findViewById(R.id.battery_fab) as ProgressFAB?)?.setSweepAngle(360 * level)
                    val str = String.format("%.0f", level * 100)
                    (findViewById(R.id.battery_fab) as ProgressFAB?)?.setText(str)
                }
                // The blend weight is 1 - level with the green colour first and the red second, so
                // a full battery gives weight 0 and an empty one weight 1.
                val colorBattery = Utils.colorEvaluate(1 - level, mColorBatteryGreen, mColorBatteryRed)
                // clipColor is given 80 in the dark theme and 100 otherwise.
                val newColor = if (isDarkTheme) Utils.clipColor(colorBattery, 80) else Utils.clipColor(colorBattery, 100)
                // Nothing happens unless the colour actually changed; off the battery page the new
                // colour is only stored, and updateToolbar uses it on the next switch.
                if (mColorBattery != newColor) {
                    val oldColor = mColorBattery
                    mColorBattery = newColor
                    if (mNavId != null && mNavId == R.id.nav_battery) {
                        // The new colour goes in as colorFrom and the old as colorTo because
                        // animateStatusBar animates from colorTo towards colorFrom, so the bars
                        // move from old to new.
                        this@RootCheckerActivity.animateStatusBar(false, mColorBattery, oldColor)
                    }
                }
            })
        }
    }

    /**
     * Returns the cached fragment or, when none is cached, the visible fragment found by tag,
     * checking the root page's tag before the battery page's; returns null when neither is
     * visible.
     */
    internal fun getFragment(): BaseFragment? {
        if (mFragment == null) {
            var fm = supportFragmentManager
            val rootFragment = fm?.findFragmentByTag(getString(R.string.root_info))
            if (rootFragment != null && rootFragment.isVisible) {
                mFragment = rootFragment as BaseFragment
            } else {
                val batteryFragment = fm?.findFragmentByTag(getString(R.string.battery_info))
                if (batteryFragment != null && batteryFragment.isVisible) {
                    mFragment = batteryFragment as BaseFragment
                }
            }
        }
        return mFragment
    }

    /**
     * On LGE devices at or below Jelly Bean the menu key press is consumed here, and onKeyUp opens
     * the options menu itself; every other key or device gets the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> if ("LGE".equals(Build.BRAND, ignoreCase = true)) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    return true
                }
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // This branch is the counterpart of onKeyDown's: on the same devices the release opens
            // the options menu and consumes the event.
            KeyEvent.KEYCODE_MENU -> if ("LGE".equals(Build.BRAND, ignoreCase = true)) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    openOptionsMenu()
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Writes the charging status and level into the status text, e.g. "<status> 45%"; does nothing
     * before onCreate has bound the view.
     */
    fun updateBatteryInfo(batteryState: BatteryState) {
        if (mBatteryStatus != null) {
            mBatteryStatus!!.setText(batteryState.getChargingStatusStr() + " " + batteryState.getLevel() + "%")
        }
    }

    private var mBatteryStatus: TextView? = null

    /**
     * Runs two animators side by side for ANIM_DURATION: one recolours the toolbar, battery
     * toolbar, tabs and kitkat_bar, the other the drawer's status-bar background using the
     * generateColor-darkened versions of the same colours. inn true shows the tabs and hides the
     * battery toolbar; false does the reverse. Visibility is reapplied on every animation frame.
     */
    internal fun animateStatusBar(inn: Boolean, @ColorInt colorFrom: Int, @ColorInt colorTo: Int) {
        MyLog.d(TAG, "zzzzcolor changing to: " + colorFrom)
        val colorStatusFrom = generateColor(colorFrom)
        val colorStatusTo = generateColor(colorTo)
        // The final status colour is stored before the animation starts, so a state save during
        // the animation keeps the end colour.
        mStatusBarColor = colorStatusFrom
        // The start value is colorTo and the end value colorFrom, so the bars finish on colorFrom.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorTo, colorFrom)
        val colorStatus = ValueAnimator.ofObject(ArgbEvaluator(), colorStatusTo, colorStatusFrom)
        colorAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                if (findViewById(R.id.toolbar) != null)
                    (findViewById(R.id.toolbar) as Toolbar).setBackgroundColor(animator.animatedValue as Int)
                if (inn) {
                    if (findViewById(R.id.toolbar_battery) != null) {
                        (findViewById(R.id.toolbar_battery) as LinearLayout).setBackgroundColor(animator.animatedValue as Int)
                        (findViewById(R.id.toolbar_battery) as LinearLayout).visibility = View.GONE
                    }
                    if (findViewById(R.id.tabs) != null) {
                        (findViewById(R.id.tabs) as TabLayout).setBackgroundColor(animator.animatedValue as Int)
                        (findViewById(R.id.tabs) as TabLayout).visibility = View.VISIBLE
                    }
                    if (findViewById(R.id.kitkat_bar) != null) {
                        (findViewById(R.id.kitkat_bar) as FrameLayout).setBackgroundColor(animator.animatedValue as Int)
                    }
                } else {
                    if (findViewById(R.id.toolbar_battery) != null) {
                        (findViewById(R.id.toolbar_battery) as LinearLayout).setBackgroundColor(animator.animatedValue as Int)
                        (findViewById(R.id.toolbar_battery) as LinearLayout).visibility = View.VISIBLE
                    }
                    if (findViewById(R.id.tabs) != null) {
                        (findViewById(R.id.tabs) as TabLayout).setBackgroundColor(animator.animatedValue as Int)
                        (findViewById(R.id.tabs) as TabLayout).visibility = View.GONE
                    }
                    if (findViewById(R.id.kitkat_bar) != null) {
                        (findViewById(R.id.kitkat_bar) as FrameLayout).setBackgroundColor(animator.animatedValue as Int)
                    }
                }
            }

        })
        colorStatus.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {

            override fun onAnimationUpdate(animator: ValueAnimator) {
                val color = animator.animatedValue as Int
                val sd = ColorDrawable(color)
                if (findViewById(R.id.drawer_layout) != null)
                    (findViewById(R.id.drawer_layout) as DrawerLayout).setStatusBarBackground(sd)
            }
        })

        colorAnimation.duration = ANIM_DURATION // milliseconds
        colorAnimation.startDelay = 0
        colorAnimation.start()
        colorStatus.duration = ANIM_DURATION // milliseconds
        colorStatus.startDelay = 0
        colorStatus.start()
    }

    /**
     * Applies the battery-page look at once with no animation: colorFrom on the bars, the battery
     * toolbar shown, the tabs hidden and the darkened colour on the status bar.
     */
    internal fun animateStatusBar1(@ColorInt colorFrom: Int) {
        val colorStatusFrom = generateColor(colorFrom)
        MyLog.d(TAG, "color changing to: " + colorFrom)
        mStatusBarColor = colorStatusFrom
        MyLog.d(TAG, "color changing to: " + colorFrom)
        // This check governs only the toolbar line below it; the blocks that follow run whether or
        // not the toolbar exists.
        if (findViewById(R.id.toolbar) != null)
            (findViewById(R.id.toolbar) as Toolbar).setBackgroundColor(colorFrom)
            if (findViewById(R.id.toolbar_battery) != null) {
                (findViewById(R.id.toolbar_battery) as LinearLayout).setBackgroundColor(colorFrom)
                (findViewById(R.id.toolbar_battery) as LinearLayout).visibility = View.VISIBLE
            }
            if (findViewById(R.id.tabs) != null) {
                (findViewById(R.id.tabs) as TabLayout).setBackgroundColor(colorFrom)
                (findViewById(R.id.tabs) as TabLayout).visibility = View.GONE
            }
            if (findViewById(R.id.kitkat_bar) != null) {
                (findViewById(R.id.kitkat_bar) as FrameLayout).setBackgroundColor(colorFrom)
            }
            val sd = ColorDrawable(colorStatusFrom)
            if (findViewById(R.id.drawer_layout) != null)
                (findViewById(R.id.drawer_layout) as DrawerLayout).setStatusBarBackground(sd)
    }
    // Darkens the RGB channels to 80 %, keeping alpha
    private fun generateColor(color: Int): Int {
        // Integer division truncates each channel, e.g. 0xFF3F51B5 keeps alpha 0xFF and gives r
        // 63*80/100 = 50, g 81*80/100 = 64 and b 181*80/100 = 144, so the result is 0xFF324090.
        var alpha: Int = ((color shr 24) and 0xff) * 100 / 100 and 0xff
        var r: Int = ((color shr 16) and 0xff) * 80 / 100 and 0xff
        var g: Int = ((color shr 8) and 0xff) * 80 / 100 and 0xff
        var b: Int = (color and 0xff) * 80 / 100 and 0xff
        alpha = alpha shl 24
        r = r shl 16
        g = g shl 8
        return alpha or r or g or b
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated views and
        // getThemeColor use it.
        isDarkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(THEME_KEY, false)

        if (isDarkTheme) {
            setTheme(R.style.AppThemeDark)
        } else {
            setTheme(R.style.AppTheme)
        }
        super.onCreate(savedInstanceState)
        LeakCanary.install(getApplication())
        setContentView(R.layout.activity_main)
        mBatteryStatus = findViewById(R.id.status_textview) as TextView
        // Resolved after setTheme, so the root colour differs between the light and dark themes.
        colorRoot = getThemeColor(this, COLOR_PRIMARY)
        share_fab = findViewById(R.id.share_fab) as FloatingActionButton?
        share_fab?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // getFragment fills mFragment from the fragment manager if needed, so the click
                // still reaches the visible fragment when the cache is empty.
                getFragment()
                if (mFragment != null) {
                    mFragment!!.onFabClicked()
                }
            }
        })

        setSupportActionBar((findViewById(R.id.toolbar) as Toolbar?))
        mColorBatteryGreen = 0x689F38
        mColorBatteryYellow = 0xFFFFFF00.toInt()
        mColorBatteryRed = 0xD32F2F
        val params = (findViewById(R.id.toolbar) as Toolbar?)?.getLayoutParams() as AppBarLayout.LayoutParams
        // The toolbar scrolls away with content, comes back on any downward scroll and snaps fully
        // in or out; the cast requires the toolbar to sit in an AppBarLayout.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_share)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toggle ties the toolbar's home button to the drawer; syncState matches its indicator
        // to the drawer's current state.
        val toggle = ActionBarDrawerToggle(this, (findViewById(R.id.drawer_layout) as DrawerLayout?), (findViewById(R.id.toolbar) as Toolbar?), R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        (findViewById(R.id.drawer_layout) as DrawerLayout?)?.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView = findViewById(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)
        val fm = supportFragmentManager

        // On a fresh start the page comes from the intent action: BATTERY_INFO opens the battery
        // page, any other action is passed on to RootBuildFragment.newInstance, and no action
        // gives the root checker. The page label becomes the fragment tag that getFragment and
        // switchFragment search for.
        if (savedInstanceState == null) {
            mStatusBarColor = getThemeColor(this, COLOR_PRIMARY_DARK)
            val action = intent.action
            val ft = fm?.beginTransaction()
            mFragment = RootBuildFragment.newInstance(RootBuildFragment.ROOT_CHECKER)
            mNavId = R.id.nav_root
            var label = getString(R.string.root_info)
            if (action != null) {
                MyLog.d(TAG, "action = " + action)
                if (action.equals(Action.BATTERY_INFO) == true) {
                    mFragment = BatteryInfoFragment.newInstance()
                    mNavId = R.id.nav_battery
                    label = getString(R.string.battery_info)
                    supportActionBar?.setTitle(label)
                } else {
                    mFragment = RootBuildFragment.newInstance(action)
                }
            }
            if (mFragment == null) {
                throw NullPointerException()
            }

            ft?.add(R.id.main_fragment, mFragment as Fragment, label)?.commit()
        } else {
            // On recreation the fragment manager brings back the fragments itself, so only the
            // colour and page id are read. getInt returns 0 for a missing key, so mNavId is not
            // null after this line.
            mStatusBarColor = savedInstanceState.getInt(STATUS_BAR_COLOR)
            mNavId = savedInstanceState.getInt(NAV_ID)
            if (mNavId == null) {
                throw NullPointerException()
            }
            // With updated false, updateToolbar animates between identical colours, which simply
            // sets the bars for the restored page.
            updateToolbar(mNavId!!, false)

            // After updateToolbar, the battery toolbar is made visible and the tabs hidden
            // whichever page was restored.
            if (findViewById(R.id.toolbar_battery) != null)
                (findViewById(R.id.toolbar_battery) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.tabs) as TabLayout?)?.visibility = View.GONE
        }
        if (mNavId == null) {
            throw NullPointerException()
        }

        // The drawer marks the current page, and the saved or theme status colour is applied
        // directly without animation.
        navigationView.setCheckedItem(mNavId!!)
        val sd = ColorDrawable(mStatusBarColor)
        if (findViewById(R.id.drawer_layout) != null)
            (findViewById(R.id.drawer_layout) as DrawerLayout).setStatusBarBackground(sd)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_options, menu)
        val item = menu.findItem(R.id.menu_theme)
        // The item is titled with the theme it switches to, light when dark is active and dark
        // otherwise.
        item.title = getString(if (isDarkTheme) R.string.theme_light else R.string.theme_dark)
        return true
    }

    override fun onBackPressed() {
        // Back closes an open drawer first; only a closed drawer lets back leave the activity.
        if ((findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The transaction and its custom animations are set up now, but it is filled and committed in
     * a callback posted 100 ms later on this thread's Handler. The root page is hidden or shown,
     * while the battery page is detached and attached, so only the battery fragment rebuilds its
     * view on each visit.
     */
    internal fun switchFragment(id: Int) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_right, R.anim.fade_in, R.anim.fade_in)
        Handler().postDelayed({
            MyLog.d(TAG, "nav " + id)
            if (id == R.id.nav_root) {
                val rootTag = getString(R.string.root_info)
                val batteryTag = getString(R.string.battery_info)

                val oldFrag = fm?.findFragmentByTag(batteryTag)
                val newFrag = fm?.findFragmentByTag(rootTag)
                MyLog.d(TAG, "newfrag " + newFrag)
                MyLog.d(TAG, "oldfrag " + oldFrag)
                if (oldFrag != null) {
                    ft.detach(oldFrag)
                }
                if (newFrag == null) {
                    mFragment = RootBuildFragment.newInstance(Action.ROOT_CHECKER)
                    ft.add(R.id.main_fragment, mFragment!!, rootTag)
                } else {
                    mFragment = newFrag as BaseFragment
                    ft.show(newFrag)
                }
                if (mFragment != null) {
                    // On entering the root page the fragment is asked to bring back its share FAB,
                    // which updateToolbar hid on the battery page.
                    mFragment!!.showShareFab()
                }
            } else if (id == R.id.nav_battery) {
                val rootTag = getString(R.string.root_info)
                val batteryTag = getString(R.string.battery_info)
                val oldFrag = fm?.findFragmentByTag(rootTag)
                val newFrag = fm?.findFragmentByTag(batteryTag)
                if (oldFrag != null) {
                    ft.hide(oldFrag)
                }
                if (newFrag == null) {
                    mFragment = BatteryInfoFragment()
                    ft.add(R.id.main_fragment, mFragment!!, batteryTag)
                } else {
                    mFragment = newFrag as BaseFragment
                    ft.attach(newFrag)

                }
            }

            ft.commit()

        }, 100)
    }

    /**
     * Selecting the current item again only closes the drawer. Otherwise the order matters:
     * updateToolbar and switchFragment run while mNavId still holds the old page, the receiver is
     * unregistered only when leaving the battery page, and after mNavId moves it is registered on
     * entering the battery page. Returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        val id = item.itemId
        if (mNavId == null || id != mNavId!!) {
            updateToolbar(id, true)
            switchFragment(id)
            if (mNavId == R.id.nav_battery) {
                unregisterReceiver(mReceiver)
            }
            mNavId = id

            if (id == R.id.nav_battery) {
                // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery
                // state straight away. The receiver is removed in onStop or when another page is
                // selected.
                registerReceiver(mReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }
        }
        return true
        }

        // Switches toolbar colours, title and FABs for the given nav menu id
        private fun updateToolbar(navId: Int, updated: Boolean) {
            val colorAnimationTo: Int
            val title: String
            // With updated true the bars animate from the other page's colour to this page's; with
            // false both ends match, so the colour is just set.
            colorAnimationTo = mColorBattery
            if (navId == R.id.nav_root) {
                (findViewById(R.id.battery_fab) as ProgressFAB?)?.hide()
                (findViewById(R.id.battery_fab) as ProgressFAB?)?.visibility = View.GONE
                // Root page: animateStatusBar goes from the battery colour to colorRoot when
                // switching, e.g. mColorBattery to the theme primary.
                animateStatusBar(true, colorRoot, if (updated) colorAnimationTo else colorRoot)
                title = getString(R.string.app_name)
            } else {
                (findViewById(R.id.battery_fab) as ProgressFAB?)?.show()
                (findViewById(R.id.battery_fab) as ProgressFAB?)?.visibility = View.VISIBLE
                // The share FAB is hidden on the battery page; the root branch leaves it to the
                // fragment, through showShareFab.
                share_fab?.hide()
                animateStatusBar(false, colorAnimationTo, if (updated) colorRoot else colorAnimationTo)
                title = getString(R.string.battery_info)
            }
            supportActionBar?.setTitle(title)
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the store page through Helper.openPlayStoreLink.
            CurrentFlavor.id_menu_get_pro -> {
                Helper.openPlayStoreLink(this)
            }
            R.id.menu_theme -> {
                // The flipped flag is saved before the restart, so the new instance's onCreate
                // reads the other theme.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(THEME_KEY, !isDarkTheme).apply()
                // just recreate activity :)
                val intent = intent
                // The new instance gets the same intent and no saved state, so its starting page
                // follows the intent action rather than the page shown now.
                finish()
                startActivity(intent)
            }
        }
        // Returns false for every item, the theme item included.
        return false
    }

    /**
     * Unregisters on every stop, with or without a registration; onStart registers again when the
     * battery page is current.
     */
    public override fun onStop() {
        try {
            unregisterReceiver(mReceiver)
        } catch (e: IllegalArgumentException) {
            // receiver was not registered
        }

        super.onStop()
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        MyLog.d(TAG, "save status " + mStatusBarColor)
        outState?.putInt(STATUS_BAR_COLOR, mStatusBarColor)
        // The page id is written only when one is set, so a missing key reads back as 0 in
        // onCreate.
        mNavId?.let { navId -> outState?.putInt(NAV_ID, navId) }
        super.onSaveInstanceState(outState)
    }

    public override fun onStart() {
        super.onStart()
        // Registering again delivers the sticky battery broadcast at once, so the FAB and colours
        // update as the activity becomes visible.
        if (mNavId != null && mNavId == R.id.nav_battery) {
            registerReceiver(mReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Called both by onBaseFragmentInteraction and directly; the FAB is animated in or out rather
     * than only changing visibility.
     */
    fun showShareFab(show: Boolean) {
        if (show) {
            share_fab?.show()
        } else {
            share_fab?.hide()
        }
    }

    override fun onBaseFragmentInteraction(show: Boolean) {
        // Fragment requests are ignored unless the root page is selected, so the share FAB stays
        // hidden on the battery page.
        if (mNavId != null && mNavId == R.id.nav_root) {
            showShareFab(show)
        }
    }
}
