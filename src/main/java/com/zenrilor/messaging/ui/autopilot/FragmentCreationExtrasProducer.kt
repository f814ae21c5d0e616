/*
 * Supplies CreationExtras for a fragment's ViewModel lookup; without a caller producer or its
 * result it uses the host activity's defaults.
 */
package com.zenrilor.messaging.ui.autopilot

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Singular producer defaultViewModelCreationExtras m vraci extras z fragmentu.
 */
class FragmentCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        // requireActivity throws IllegalStateException when the fragment is not attached.
        return extras ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
