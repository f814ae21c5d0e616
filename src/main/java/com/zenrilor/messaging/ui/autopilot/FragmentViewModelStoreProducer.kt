package com.zenrilor.messaging.ui.autopilot

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/** Store z Activity - ViewModel je sdileny s aktivitou. */
class FragmentViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {

    /**
     * requireActivity throws if the fragment is not attached, so call only while attached.
     */
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
