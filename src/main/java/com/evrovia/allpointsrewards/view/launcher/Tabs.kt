package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evrovia.doublekwik.R
import com.google.android.material.tabs.TabLayout

/** One tab: its title, the fragment it shows, and what to do each time it is shown. */
class TabItem(val title: String, val factory: () -> Fragment, val onSelected: () -> Unit)

/**
 * The tabs of a screen (`R.id.tab_layout` over `R.id.view_pager`). While the screen is started,
 * the tab shown is reported through its [TabItem.onSelected].
 */
class TabActivityMixin(private val activity: AppCompatActivity) {

    private val viewPager: ViewPager = activity.findViewById(R.id.view_pager)
    private var items: List<TabItem> = emptyList()

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            items.getOrNull(position)?.onSelected?.invoke()
        }
    }

    fun setTabItems(items: List<TabItem>) {
        this.items = items
        @Suppress("DEPRECATION")
        viewPager.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = items.size
            override fun getItem(position: Int) = items[position].factory()
            override fun getPageTitle(position: Int) = items[position].title
            // A tab whose fragment left (a sign-up panel after a login) is made again on notifyDataSetChanged.
            override fun getItemPosition(fragment: Any) = if ((fragment as Fragment).isAdded) POSITION_UNCHANGED else POSITION_NONE
        }
        activity.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
    }

    fun onStart() {
        viewPager.addOnPageChangeListener(pageListener)
        pageListener.onPageSelected(viewPager.currentItem)
    }

    fun onStop() {
        viewPager.removeOnPageChangeListener(pageListener)
    }

    /** The pager of the tabs, to pick a tab by its index. */
    fun getViewPager(): ViewPager = viewPager
}
