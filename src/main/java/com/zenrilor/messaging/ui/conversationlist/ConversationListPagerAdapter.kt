/*
 * Builds one fragment page per tab item from that item's label. A loading placeholder stands in
 * while there are no items or an item cannot build a page. Existing pages are looked up through
 * the owning sliding-tabs fragment's pager, which is held weakly so the adapter does not keep it
 * alive.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager2.widget.ViewPager2
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.views.MATabPageItem
import java.lang.ref.WeakReference

@SuppressLint("WrongConstant")
class ConversationListPagerAdapter : FragmentStatePagerAdapter {
    private var pagerItems: Array<MATabPageItem?>? = null
    private var fragment: WeakReference<Fragment?>? = null

    fun pageItemAt(position: Int): Fragment {
        val pagerItems: Array<MATabPageItem?>? = this.pagerItems
        // With no tabs the count is 1, so position 0 lands here and gets the placeholder.
        if (pagerItems.isNullOrEmpty()) return BlankLoadingFragment.newInstance()
        val label: Label? = pagerItems[position]?.label
        // A position past the array end throws. A missing item, label or factory gives the
        // placeholder.
        return pagerItems[position]?.createFragment?.invoke(label ?: return BlankLoadingFragment.newInstance()) ?: BlankLoadingFragment.newInstance()
    }
    fun getPageItemAt(position: Int): Fragment? {
        // The held fragment must be a SlidingTabsFragment, or this cast throws. A cleared
        // reference gives null.
        val activeFragment: SlidingTabsFragment? = fragment?.get() as SlidingTabsFragment?
        val viewpager: ViewPager2? = activeFragment?.binding?.viewpager
        // When the pager view is unavailable there is no page, and null is returned.
        return (if (viewpager != null) this.instantiateItem(viewpager, position) else null) as Fragment?
    }

    public override fun getCount(): Int {
        return pagerItems?.size ?: 1
    }

    public override fun getItem(position: Int): Fragment {
        return pageItemAt(position)
    }

    /**
     * POSITION_NONE makes every page be rebuilt whenever the data changes.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    protected constructor(fragmentManager: FragmentManager) : super(fragmentManager, 0)

    constructor(fragment: Fragment, tabs: List<MATabPageItem>) : super(fragment.childFragmentManager, 0) {
        // No tabs keep the items null, so the single loading page stands in until they come.
        if (tabs.isNotEmpty()) pagerItems = tabs.toTypedArray()
        this.fragment = WeakReference(fragment)
    }
}
