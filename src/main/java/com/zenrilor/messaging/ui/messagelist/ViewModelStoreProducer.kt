package com.zenrilor.messaging.ui.messagelist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreProducer private constructor(
    private val store: () -> ViewModelStore
) : () -> ViewModelStore {
    /**
     * The activity's store is returned on every call, so view models live as long as the
     * activity's store.
     */
    constructor(activity: ComponentActivity) : this({ activity.viewModelStore })

    /**
     * Gets the viewModelStore from the provided ViewModelStoreOwner; reading the value resolves
     * the lazy owner on first use.
     */
    constructor(ownerDelegate: Lazy<ViewModelStoreOwner>) : this({ ownerDelegate.value.viewModelStore })

    override fun invoke(): ViewModelStore = store()
}
