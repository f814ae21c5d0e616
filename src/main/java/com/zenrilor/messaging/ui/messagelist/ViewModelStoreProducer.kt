package com.zenrilor.messaging.ui.messagelist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    /**
     * The activity's store is returned on every call, so view models live as long as the
     * activity's store.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
