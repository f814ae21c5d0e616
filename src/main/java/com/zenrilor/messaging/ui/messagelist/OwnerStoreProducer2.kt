/*
 * Returns the ViewModelStore of an owner held in a Lazy, so the owner is only built when a store
 * is needed.
 */
package com.zenrilor.messaging.ui.messagelist

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy
import kotlin.jvm.functions.Function0

internal class OwnerStoreProducer2(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelStore> {
    /**
     * Reading ownerDelegate.value creates the owner on first use and returns the cached one
     * afterwards.
     */
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
