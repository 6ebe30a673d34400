/*
 * Hosts a three-page ViewPager (root info, SafetyNet, build info) whose tabs are bound to a
 * TabLayout owned by the host activity. The launch argument chooses the first page shown. Whenever
 * a page is selected, the host is told through OnFragmentInteractionListener whether that tab can
 * be shared. onRelease is passed on to the page fragment the adapter last recorded as primary. The
 * host context must implement the listener, or onAttach throws.
 */
package org.norberix.rootchecker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import org.norberix.root_checker_pro.R
import org.norberix.rootchecker.b.BuildInfoFragment
import org.norberix.rootchecker.checks.RootInfoFragment
import org.norberix.rootchecker.safetynet.SafetyNetFragment

class TabbedFragment : BaseFragment(), SafetyNetFragment.OnFragmentInteractionListener {

    companion object {
        private val TAG = TabbedFragment::class.java.simpleName

        /**
         * Stores the launch string that onCreateView compares to choose the starting page.
         */
        fun newInstance(launchFragment: String): TabbedFragment {
            val fragment = TabbedFragment()
            val args = Bundle()
            args.putString("launch_fragment", launchFragment)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onRelease() {
        Logger.debug(TAG, "FAB CLICKED")
        // currentFragment is set only in setPrimaryItem, so this needs the view to be created and
        // a page to have been shown.
        pagerAdapter!!.currentFragment!!.onRelease()
    }

    private var viewPager: ViewPager? = null
    private var pagerAdapter: TabPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_tabbed, container, false)
        val viewPager = v.findViewById<ViewPager>(R.id.pager)
        this.viewPager = viewPager
        val launchFragment = arguments?.getString("launch_fragment")
        // Only this exact action opens index 1 (SafetyNet). Any other value, including a missing
        // argument, starts at index 0.
        if (launchFragment == "org.norberix.root_checker.Action.SAFETY_NET") {
            setupViewPager(viewPager, 1)
        } else setupViewPager(viewPager, 0)
        // The tabs live in the activity layout, not in this fragment's view, so the activity must
        // contain R.id.tabs.
        val tabLayout = activity?.findViewById<View>(R.id.tabs) as TabLayout
        tabLayout.setupWithViewPager(viewPager)
        Logger.debug(TAG, "myfragment" + launchFragment!!)
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.root_fragment_options, menu)
    }


    interface OnFragmentInteractionListener {
        fun onTabStateChanged(canShare: Boolean)
    }

    /**
     * Reported as canShare when tab 0 is selected. It starts false.
     */
    var rootInfoChecked = false
    /**
     * Set to true only by onStateChanged and reported for tab 1.
     */
    private var safetyNetChecked = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    private var listener: OnFragmentInteractionListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupViewPager(viewPager: ViewPager?, pageToSelect: Int) {
        // The child fragment manager nests the page fragments inside this fragment.
        val adapter = TabPagerAdapter(activity, childFragmentManager)
        this.pagerAdapter = adapter

        // The order of these titles fixes the page indices: 0 root info, 1 SafetyNet, 2 build
        // info. The launch selection and onPageSelected rely on these positions.
        adapter.addTitle(getString(R.string.root_info))
        adapter.addTitle(getString(R.string.safety_net))
        adapter.addTitle(getString(R.string.build_info))


        // The limit equals the page count of 3, so the ViewPager keeps every page alive.
        viewPager!!.offscreenPageLimit = adapter.titles.size
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                this@TabbedFragment.onPageSelected(position)
            }
        })

        viewPager.adapter = adapter
        viewPager.currentItem = pageToSelect
    }

    /**
     * For example, position 1 reports false until onStateChanged runs and true afterwards.
     * Position 2 always reports true.
     */
    fun onPageSelected(position: Int) {
        when (position) {
            0 -> listener?.onTabStateChanged(rootInfoChecked)

            1 -> listener?.onTabStateChanged(safetyNetChecked)

            else ->             //others
                listener?.onTabStateChanged(true)
        }
    }

    class TabPagerAdapter(context: Context?, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * The weak reference keeps the adapter from holding the context. getItem needs it to
         * resolve the title strings.
         */
        private val contextRef: WeakReference<Context> = WeakReference(context!!)
        val titles = ArrayList<String>()

        var currentFragment: BaseFragment? = null

        fun addTitle(title: String) {
            titles.add(title)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            Logger.debug(TAG, "setPrimaryItem pos = $position")
            // Records the primary page for onRelease. The cast requires every page to be a
            // BaseFragment.
            if (currentFragment !== `object`) {
                currentFragment = `object` as BaseFragment
            }
            super.setPrimaryItem(container, position, `object`)
        }

        override fun getItem(position: Int): Fragment {
            val title = titles[position]
            // Pages are matched by their localized title text. If the context has been collected,
            // every branch is null, no title matches, and the method throws.
            val fragment = when (title) {
                contextRef.get()?.getString(R.string.root_info) -> RootInfoFragment()
                contextRef.get()?.getString(R.string.build_info) -> BuildInfoFragment()
                contextRef.get()?.getString(R.string.safety_net) -> SafetyNetFragment()
                else -> throw Exception("not implemented")
            }
            return fragment
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }

    /**
     * Notifies the host immediately only when the SafetyNet tab is showing. Otherwise the flag is
     * reported the next time that tab is selected.
     */
    override fun onStateChanged() {
        safetyNetChecked = true
        viewPager?.let {
            if (it.currentItem != 1)
                return
            listener?.onTabStateChanged(safetyNetChecked)
        }
    }

    /**
     * Re-sends the share state of the page currently shown.
     */
    override fun onInit() {
        viewPager?.let {
            onPageSelected(it.currentItem)
        }
    }

    override fun onPause() {
        super.onPause()
    }

}
