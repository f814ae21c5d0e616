package com.zenrilor.messaging.ui.messagelist

import androidx.fragment.app.Fragment

/**
 * Supplies the fragment itself as the owner.
 */
private class FragmentProvider(private val thisViewModels: Fragment) : () -> Fragment {
    /**
     * Always returns the same fragment given at construction.
     */
    override fun invoke(): Fragment = thisViewModels
}
