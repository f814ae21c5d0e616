package com.zenrilor.messaging.ui.messagelist

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Gets the viewModelStore from the provided ViewModelStoreOwner.
 */
private class ViewModelStoreProducer(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Reading the value resolves the lazy owner on first use.
        return ownerDelegate.value.viewModelStore
    }
}
