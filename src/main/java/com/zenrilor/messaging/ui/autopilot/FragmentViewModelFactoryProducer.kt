/*
 * Returns the host activity's default ViewModel factory rather than the fragment's own; invoking
 * it while the fragment is detached throws from requireActivity.
 */
package com.zenrilor.messaging.ui.autopilot

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Singular producer defaultViewModelFactory m vraci factory z fragmentu.
 */
class FragmentViewModelFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
