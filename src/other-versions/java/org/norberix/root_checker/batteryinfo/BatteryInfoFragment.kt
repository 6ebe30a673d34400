/*
 * Shows battery readings (charge current or full status, technology, health, voltage, temperature)
 * in a card and passes each reading to RootCheckerActivity. On Lollipop and later, the reading
 * method is taken from the activity's preferences. If none is saved, BatteryInfoFactory probes for
 * one while a progress bar shows, and its value is saved. Older releases use FromKernel. The
 * reader is created once, onResume attaches the listener that fills the views, onPause and onStop
 * stop the reader, and onDestroy removes its listeners and drops it.
 */
package org.norberix.root_checker.batteryinfo

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.ProgressFAB
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import charger.norberix.org.batterinfo.BatteryInfo
import charger.norberix.org.batterinfo.BatteryInfoFactory
import charger.norberix.org.batterinfo.BatteryState
import charger.norberix.org.batterinfo.CustomBatteryInfoListener

import org.norberix.root_checker.BaseFragment
import org.norberix.root_checker.MyLog
import org.norberix.root_checker.R
import org.norberix.root_checker.RootCheckerActivity

/**
 * main battery fragment
 */
class BatteryInfoFragment : BaseFragment(), View.OnLongClickListener, View.OnClickListener {
    /**
     * Null until a method is known; startBatteryInfo creates it only while it is null, so the
     * first method passed to it is the one used.
     */
    private var mBatteryInfo: BatteryInfo? = null

    /**
     * This page always hides the share FAB, and the host must be a RootCheckerActivity.
     */
    override fun showShareFab() {
        (activity as RootCheckerActivity).showShareFab(false)
    }

    override fun onStop() {
        mBatteryInfo?.stop()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.root_fragment_options, menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The -1 default means no method has been saved yet, and the activity-scoped preferences
        // are the same ones setupBatteryInfo writes.
        val storedMethod =
            activity?.getPreferences(Context.MODE_PRIVATE)?.getInt(BATTERY_METHOD, -1) ?: -1

        val method = BatteryInfoFactory.GetMethod.fromInt(storedMethod)
        // If a saved method exists, the reader is created here, and the later call in
        // setupBatteryInfo is a no-op because of the null check in startBatteryInfo.
        if(method != null) {
            startBatteryInfo(method)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.activity_battery, container, false)


        setHasOptionsMenu(true)

        setupBatteryInfo(v)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The FAB belongs to the activity layout, and tapping it opens the system's power usage
        // summary screen.
        activity?.findViewById<ProgressFAB>(R.id.battery_fab)?.apply{
            setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
                }

            })
        }
    }

    // Picks the battery info method, stored in shared preferences once it has been found
    private fun setupBatteryInfo(v: View) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /// get sharedPreferences this activity
            val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE)
            /// get the kind method used to initialize battery sensors -1 means non were found
            val method =
                BatteryInfoFactory.GetMethod.fromInt(sharedPref?.getInt(BATTERY_METHOD, -1) ?: -1)

            //if method not null previous method was found
            if (method != null) {
                startBatteryInfo(method)
            } else {
                //decide method to use
                val progressBar = v.findViewById<View>(R.id.setup_progress)
                val cardView = v.findViewById<View>(R.id.myCardView)
                //make setup progressbar visible and cardview invisible
                progressBar.visibility = View.VISIBLE
                // INVISIBLE keeps the card's layout space while the progress bar replaces it.
                cardView.visibility = View.INVISIBLE

                // Setup finishes asynchronously, and the listener is attached here because
                // onResume's setBatteryListener did nothing while mBatteryInfo was still null.
                BatteryInfoFactory.getBatteryInfo(context, object : BatteryInfoFactory.OnBatterySetup {
                    override fun onSetupFinished(method: BatteryInfoFactory.GetMethod) {
                        progressBar.visibility = View.GONE
                        cardView.visibility = View.VISIBLE

                        startBatteryInfo(method)
                        setBatteryListener()
                        //save values
                        sharedPref?.edit()?.putInt(BATTERY_METHOD, method.value)?.apply()
                    }
                })
            }


        }else {
            // Below Lollipop the kernel method is used directly and nothing is saved.
            startBatteryInfo(BatteryInfoFactory.GetMethod.FromKernel)
        }
    }

    private fun startBatteryInfo(method: BatteryInfoFactory.GetMethod) {
        if (mBatteryInfo == null)
            mBatteryInfo = BatteryInfoFactory.getBatteryInfo(activity, method, true)
    }

    /**
     * Does nothing while mBatteryInfo is null; otherwise it calls calculate() and adds a listener
     * that updates the card on each BatteryState.
     */
    private fun setBatteryListener() {
        mBatteryInfo?.apply {
            calculate()
            addOnCustomBatteryInfoListener(object : CustomBatteryInfoListener {
                override fun onReceive(state: BatteryState) {
                    activity?.let {
                        (it as RootCheckerActivity).updateBatteryInfo(state)
                    }

                    // If the amp text view is not in the current layout, the update stops here and
                    // no field changes.
                    view!!.findViewById<TextView>(R.id.amp_textView) ?: return
                    when {
                        // A full battery shows its status string instead of the current; any other
                        // status shows the ampere value formatted with battery_mah_fmt.
                        state.chargingStatus == BatteryManager.BATTERY_STATUS_FULL ->
                            view!!.findViewById<TextView>(R.id.amp_textView).text = state.chargingStatusStr
                        else -> view!!.findViewById<TextView>(R.id.amp_textView).text =
                                getString(R.string.battery_mah_fmt, state.ampere)
                    }
                    view!!.findViewById<TextView>(R.id.tech_textView).text = state.technology
                    view!!.findViewById<TextView>(R.id.health_textView).text = state.healthStr
                    view!!.findViewById<TextView>(R.id.volt_textView).text =
                            getString(R.string.battery_voltage_fmt, state.currentVoltage)

                    // The temperature is shown as the bare number from temperatureC, with no
                    // format resource.
                    view!!.findViewById<TextView>(R.id.temp_textView).text = "${state.temperatureC}"
                }
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        MyLog.d(TAG, "onDetach")
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onLongClick(v: View): Boolean {
        return true
    }

    override fun onClick(view: View) {
    }

    override fun onPause() {
        super.onPause()
        // The reader object is kept after stopping, so the next onResume reuses it through
        // setBatteryListener.
        mBatteryInfo?.stop()
        MyLog.d(TAG, "onpause")
    }

    override fun onStart() {
        super.onStart()
        MyLog.d(TAG, "onStart")
    }
    override fun onResume() {
        super.onResume()
        setBatteryListener()
        MyLog.d(TAG, "onResume")
    }

    override fun onDestroy() {
        // Removing the listeners and clearing the field lets a later onCreate build a fresh reader
        // through startBatteryInfo.
        mBatteryInfo?.let {
            it.removeAllListeners()
            mBatteryInfo = null
        }
        super.onDestroy()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(id: String)
    }

    companion object {
        /**
         * Key for the saved method value in the activity's private preferences.
         */
        private var BATTERY_METHOD = "battery_method"

        private val TAG = BatteryInfoFragment::class.java.simpleName

        fun newInstance() : BaseFragment {

            return BatteryInfoFragment()
        }


    }
}
