package com.zenrilor.messaging.ui.messagelist

import androidx.activity.ComponentActivity
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class CreationExtrasProducer private constructor(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val defaultExtras: () -> CreationExtras
) : () -> CreationExtras {
    /**
     * When no producer is given, or it returns null, the activity's default creation extras are
     * used.
     */
    constructor(extrasProducer: (() -> CreationExtras?)?, activity: ComponentActivity) :
        this(extrasProducer, { activity.defaultViewModelCreationExtras })

    /**
     * Gets the extras for the ViewModelProvider, preferring the override provider, falling back to
     * the owner's (if it has one), or finally using the empty extras.
     */
    constructor(extrasProducer: (() -> CreationExtras)?, ownerDelegate: Lazy<ViewModelStoreOwner>) :
        // The override wins even when the owner has extras; CreationExtras.Empty is used only when
        // both are absent.
        this(extrasProducer, {
            (ownerDelegate.value as? HasDefaultViewModelProviderFactory)
                ?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        })

    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: defaultExtras()
}
