package com.zenrilor.messaging.ui.autopilot

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Singular producer defaultViewModelStore m vraci store z aktivity.
 */
class ActivityViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {

    /**
     * The store is the activity's own, so ViewModels live for the activity's lifetime.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
