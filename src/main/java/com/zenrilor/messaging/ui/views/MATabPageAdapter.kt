package com.zenrilor.messaging.ui.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.zenrilor.messaging.ui.conversationlist.BlankLoadingFragment

// Generic Pager Adapter

abstract class MATabPageAdapter(
        // FragmentManager & Lifecycle are used to initialize the `FragmentStateAdapter`
        private val fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        tabs: List<MATabPageItem>
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    // Check type of `tabs`
    init {
        // The element type is erased at runtime, so this check only confirms the value is an
        // array.
        if (tabs.toTypedArray() !is Array<MATabPageItem>) {
            throw IllegalArgumentException(
                    "Wrong generic type! Must be `enum class` with `CDSTabPageItem` implementation.")
        }
    }

    // The page items; a single blank loading page when there are no tabs
    private var pageItems: Array<MATabPageItem> = if(tabs.isEmpty())
        /**
         * The blank page stands in as a page item, so the pager always has one page to show.
         */
        arrayOf(BlankLoadingFragment.newInstance())
    else
        tabs.map { it.createFragment(it.label) as MATabPageItem }.toTypedArray()

    // Check pages amount
    init {
        // The list is never empty after construction, so this guards a rule the initializer above
        // already keeps.
        if (pageItems.size < 1) {
            throw IllegalArgumentException(
                    "Wrong amount of pages! Must be at least 1 elements")
        }
    }

    // Secondary constructor

    constructor(
        tabs: List<MATabPageItem>,
        fragment: Fragment
    ): this(fragment.childFragmentManager, fragment.lifecycle, tabs)

    // Methods

    /**
     * Removes all the page items.
     */
    fun onDestroy() {
        // Once cleared, getItemCount returns 0 and any pageItemAt call throws an index error.
        pageItems = emptyArray()
    }

    /**
     * Count of pages
     *
     * @return pageItems.size
     */
    override fun getItemCount(): Int {
        return pageItems.size
    }

    // Here creation of fragment
    override fun createFragment(position: Int): Fragment {
        // A fresh fragment comes from the item's factory on each call, given that item's own
        // label.
        return pageItemAt(position).createFragment(pageItemAt(position).label)
    }

    /**
     * Get page item at location without creating fragment
     *
     * @param position of item
     * @return needed item
     */
    fun pageItemAt(position: Int): MATabPageItem {
        return pageItems[position]
    }

    /**
     * Get an already instantiated fragment
     *
     * @param position of the item
     * @return needed fragment without downcasting
     */
    fun getPageItemAt(position: Int): Fragment? {
        // This relies on FragmentStateAdapter tagging its fragments "f" plus the item id, which
        // equals the position while ids are not overridden; it returns null for pages not yet
        // created.
        return fragmentManager.findFragmentByTag("f$position")
    }

    companion object {}
}
