/*
 * Hosts three tabbed pages (root info, safety net, build info) in a ViewPager whose tabs come from
 * the activity's TabLayout, opening the page chosen by the launch argument. Callbacks from the
 * RootInfoFragment and SafetyNetFragment listener interfaces set a completed flag for their page.
 * showShareFab passes the flag for the visible page to the host activity, and onAttach requires
 * that activity to implement OnFragmentInteractionListener. The nested adapter records the primary
 * page so FAB clicks reach the fragment currently shown.
 */
package org.norberix.root_checker

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference
import java.util.ArrayList

import org.norberix.root_checker.rootinfo.RootInfoFragment
import org.norberix.root_checker.safetynet.SafetyNetFragment

class RootBuildFragment : BaseFragment(), RootInfoFragment.OnFragmentInteractionListener,
    SafetyNetFragment.OnFragmentInteractionListener {
    companion object {
        const val ROOT_CHECKER = "root_checker"
        private const val LAUNCH_FRAGMENT_KEY = "launch_fragment"

        private val TAG = RootBuildFragment::class.java.simpleName

        /**
         * The launch page is kept in the fragment's arguments, so it is still there when the
         * system recreates the fragment.
         */
        internal fun newInstance(launchFragment : String) = RootBuildFragment().apply {
            arguments = Bundle().apply {
                putString(LAUNCH_FRAGMENT_KEY, launchFragment)
            }
        }
    }
    private var mViewPager: ViewPager? = null
    private var mAdapter: PagerAdapter? = null
    /**
     * Both flags start false and only the child callbacks set them to true; they decide the share
     * FAB state for pages 0 and 1.
     */
    private var mRootChecked = false
    private var mSafetyChecked = false
    private var mListener: OnFragmentInteractionListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onFabClicked() {
        MyLog.d(TAG, "FAB CLICKED")
        // Forwards the click to the page the adapter last recorded in setPrimaryItem.
        mAdapter!!.currentFragment!!.onFabClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_tabbed, container, false)

        mViewPager = view.findViewById(R.id.pager) as ViewPager
        val launchFragment = arguments?.getString(LAUNCH_FRAGMENT_KEY)

        // Only Action.SAFETY_NET opens page 1; any other value, or no argument, opens page 0.
        if(launchFragment == Action.SAFETY_NET)
            setupViewPager(mViewPager, 1)
        else
            setupViewPager(mViewPager, 0) //show root info
        // The TabLayout is part of the activity layout, not this fragment's view, so it is looked
        // up through the activity.
        val tabLayout = activity?.findViewById<View>(R.id.tabs) as TabLayout

        tabLayout.setupWithViewPager(mViewPager)
        MyLog.d(TAG, "myfragment${launchFragment!!}")
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.root_fragment_options, menu)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // An activity that does not implement the interface fails on attach, not later when the
        // FAB state is sent.
        if(context is OnFragmentInteractionListener)
            mListener = context
        else
            throw ClassCastException(context.toString() + " must implement OnFragmentInteractionListener")
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        false


    /**
     * show tells the host whether the share FAB should be visible.
     */
    interface OnFragmentInteractionListener {
        fun onBaseFragmentInteraction(show: Boolean)
    }


    private fun setupViewPager(viewPager: ViewPager?, page: Int) {
        mAdapter = PagerAdapter(activity, childFragmentManager)

        // The order of these adds fixes the page indexes (0 root info, 1 safety net, 2 build info)
        // that showShareFab and the check callbacks compare against.
        mAdapter!!.add(getString(R.string.root_info))
        mAdapter!!.add(getString(R.string.safety_net))
        mAdapter!!.add(getString(R.string.build_info))

        // Setting the limit to the page count (3) keeps every page's fragment created instead of
        // destroying pages that scroll out of range.
        viewPager!!.offscreenPageLimit = mAdapter!!.count
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                showShareFab(position)
            }
        })

        // The adapter must be set before currentItem, because ViewPager ignores setCurrentItem
        // while it has no adapter; since the listener is already registered, opening page 1 fires
        // onPageSelected, while page 0 is already current and fires nothing.
        viewPager.adapter = mAdapter
        viewPager.currentItem = page
    }

    /**
     * For example, page 1 before the safety check reports gives false, and page 2 always gives
     * true.
     */
    internal fun showShareFab(position: Int) {
        when (position) {
            0 -> mListener?.onBaseFragmentInteraction(mRootChecked)

            1 -> mListener?.onBaseFragmentInteraction(mSafetyChecked)

            else -> mListener?.onBaseFragmentInteraction(true)
        }
    }

    /**
     * Does nothing until onCreateView has assigned mViewPager.
     */
    override fun showShareFab() {
        if (mViewPager != null)
            showShareFab(mViewPager!!.currentItem)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRootCheckFragmentInteraction(id: String) {
        mRootChecked = true
        // The host is told only if the root page is visible; otherwise the new flag reaches it
        // through onPageSelected when the user moves to page 0.
        if (mViewPager?.currentItem == 0)
            mListener?.onBaseFragmentInteraction(mRootChecked)
    }

    override fun onSafetyCheckFragmentInteraction() {
        mSafetyChecked = true
        if (mViewPager?.currentItem == 1)
            mListener?.onBaseFragmentInteraction(mSafetyChecked)
    }

    /**
     * Holds the context only through a WeakReference, so the adapter does not keep it from being
     * garbage collected; init requires a non-null context.
     */
    class PagerAdapter(c: Context?, fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        private val mFragmentTitles: MutableList<String>
        private val mContext: WeakReference<Context>
        private var current: BaseFragment? = null

        private fun setCurrentFragment(currentFragment: BaseFragment) {
            this.current = currentFragment
        }

        val currentFragment: BaseFragment?
            get() = this.current

        init {
            mFragmentTitles = ArrayList()
            mContext = WeakReference(c!!)
        }

        fun add(title: String) {
            mFragmentTitles.add(title)
        }


        /**
         * ViewPager calls this for the page it treats as primary, and the cast needs every page
         * object to be a BaseFragment.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            MyLog.d(TAG, "setPrimaryItem pos = $position")
            if (current !== obj) {
                current = obj as BaseFragment?
            }
            super.setPrimaryItem(container, position, obj)
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position, and
         * the page is built from its title.
         */
        override fun getItem(position: Int): Fragment {
            return BaseFragment.getInstance(mContext, mFragmentTitles[position])
        }

        override fun getCount(): Int {
            return mFragmentTitles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitles[position]
        }
    }
}
