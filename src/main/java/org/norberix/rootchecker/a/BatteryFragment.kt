/*
 * Shows live battery readings, taken from a PowerMonitor sampler whose source type comes from the
 * stored "battery_method" preference. On Lollipop and later with no usable stored code, the card
 * is hidden behind a progress view while PowerMonitor.detect runs. Its callback then creates the
 * sampler, registers the listener and stores the detected code. Below Lollipop the kernel source
 * is always used. The sampler is started and given a listener in onResume, reset in onPause and
 * onStop, and stopped in onDestroy; the listener writes to the activity's status text and to the
 * card's text views.
 */
package org.norberix.rootchecker.a

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.power.PowerMonitor
import app.power.PowerSampler
import app.power.SamplerState
import app.power.StateListener

import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.BaseFragment
import org.norberix.rootchecker.Logger
import org.norberix.rootchecker.ResourceIds
import org.norberix.rootchecker.RootCheckerActivity

class BatteryFragment : BaseFragment(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Set only by initMonitor and never replaced once set, so the first source type chosen (stored
     * or detected) stays for the fragment's life.
     */
    private var batteryMonitor: PowerSampler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = activity?.getPreferences(Context.MODE_PRIVATE)
        // -1 is the fallback when nothing is stored; if fromCode gives null for the code, no
        // sampler is made here and the choice is left to onCreateView.
        val typeCode = preferences?.getInt("battery_method", -1) ?: -1
        val sourceType = PowerMonitor.SourceType.fromCode(typeCode)
        sourceType?.let { initMonitor(sourceType) }
    }

    override fun onInit() {
        (activity as RootCheckerActivity).setShareFabVisible(false)
    }

    override fun onDestroy() {
        batteryMonitor?.stop()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_battery, container, false)
        initViews()
        // Below Lollipop, preferences and detection are skipped entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val preferences = activity?.getPreferences(Context.MODE_PRIVATE)
            val typeCode = preferences?.getInt("battery_method", -1) ?: -1
            val sourceType = PowerMonitor.SourceType.fromCode(typeCode)
            if (sourceType != null) {
                initMonitor(sourceType)
            } else {
                // try to detect

                val progress = view.findViewById<View>(R.id.setup_progress)
                val card = view.findViewById<View>(R.id.myCardView)
                // INVISIBLE rather than GONE keeps the card's space in the layout while the
                // progress view shows.
                progress.visibility = View.VISIBLE
                card.visibility = View.INVISIBLE

                // The callback holds the two views and the preferences, so it can restore
                // visibility and save the result once detection reports.
                PowerMonitor.detect(requireContext(), BatteryInfoCallback(this, progress, card, preferences))
            }
        } else {
            initMonitor(PowerMonitor.SourceType.FromKernel)
        }
        return view

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let { a ->
            a.findViewById<FloatingActionButton>(ResourceIds.Id.battery_fab)?.setOnClickListener {
                val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
                activity?.packageManager?.let {
                    // Starting the intent only when some activity resolves it avoids
                    // ActivityNotFoundException on devices without a battery usage screen.
                    if (it.resolveActivity(intent, 0) != null)
                        startActivity(intent)
                }
            }
        }
    }

    private class BatteryInfoCallback(private val fragment: BatteryFragment, private val progress: View, private val card: View, private val preferences: SharedPreferences?) : PowerMonitor.DetectCallback {

        override fun onDetected(sourceType: PowerMonitor.SourceType) {
            progress.visibility = View.GONE
            card.visibility = View.VISIBLE

            // initMonitor must run first: registerBatteryListener does nothing while
            // batteryMonitor is null.
            fragment.initMonitor(sourceType)
            fragment.registerBatteryListener()

            // Saving the code lets later onCreate and onCreateView calls build the sampler
            // directly and skip detection.
            preferences?.edit()?.putInt("battery_method", sourceType.code)?.apply()
        }

    }

    private fun initViews() {
        setHasOptionsMenu(true)
    }

    private fun initMonitor(sourceType: PowerMonitor.SourceType) {
        // An existing monitor is kept.
        if (batteryMonitor == null) {
            batteryMonitor = PowerMonitor.create(activity, sourceType)
        }
    }

    private fun registerBatteryListener() {
        // The local copy lets the mutable property be smart-cast to non-null for the calls below.
        val batteryMonitor = batteryMonitor
        if (batteryMonitor != null) {
            batteryMonitor.start()
            batteryMonitor.addListener(object : StateListener {
                override fun onStateChanged(batteryState: SamplerState) {
                    // Joins current and percent with a space and a percent sign, so a current
                    // string c and percent 80 gives "c 80%".
                    activity?.let {
                        (it as RootCheckerActivity).statusTextView.text =
                            batteryState.current + " " + batteryState.percent + "%"
                    }


                    // Returning when the view is gone skips every update below, so the requireView
                    // calls are reached only while a view exists.
                    val ampView = view?.findViewById<TextView>(ResourceIds.Id.amp_textView)
                        ?: return
                    // For a full battery the raw current string is shown instead of the
                    // formatted charge.
                    if (batteryState.status == BatteryManager.BATTERY_STATUS_FULL) {
                        ampView.text = batteryState.current
                    } else
                        ampView.text = getString(
                            R.string.battery_mah_fmt,
                            batteryState.chargeMah
                        )

                    requireView().findViewById<TextView>(ResourceIds.Id.tech_textView).text =
                        batteryState.technology
                    requireView().findViewById<TextView>(ResourceIds.Id.health_textView).text =
                        batteryState.health

                    // Voltage and temperature go through format string resources; the raw state
                    // values are passed as the format arguments.
                    requireView().findViewById<TextView>(ResourceIds.Id.volt_textView).text =
                        getString(
                            R.string.battery_voltage_fmt,
                            batteryState.voltage
                        )
                    requireView().findViewById<TextView>(ResourceIds.Id.temp_textView).text =
                        getString(R.string.temperature, batteryState.temperature)
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.root_fragment_options, menu)
    }

    override fun onDetach() {
        super.onDetach()
        Logger.debug(TAG, "onDetach")
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerBatteryListener in onResume, so sampling and the listener only live
        // while the fragment is resumed.
        batteryMonitor?.reset()

        Logger.debug(TAG, "onpause")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        Logger.debug(TAG, "onStart")
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts the sampler and adds a new listener object.
        registerBatteryListener()
        Logger.debug(TAG, "onResume")
    }

    override fun onStop() {
        // The monitor is reset (stopped, listeners removed) but kept, so onResume starts it again
        // when the screen comes back to the front.
        batteryMonitor?.reset()
        super.onStop()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Returning false leaves every menu item to other handlers.
        return false
    }

    override fun onClick(view: View) {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onLongClick(view: View): Boolean {
        // Returning true marks every long click as handled, with no action taken.
        return true
    }

    companion object {

        private val TAG = BatteryFragment::class.java.simpleName
    }

}
