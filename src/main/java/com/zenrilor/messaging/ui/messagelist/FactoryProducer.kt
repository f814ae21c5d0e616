/*
 * Chooses the ViewModelProvider.Factory for a ViewModel, preferring the owner's default factory
 * and falling back to the fragment's own.
 */
package com.zenrilor.messaging.ui.messagelist

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy
import kotlin.jvm.functions.Function0

internal class FactoryProducer(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // Unlike the extras producer, nothing here skips the owner, so every call resolves the
        // Lazy.
        val owner = ownerDelegate.value
        // The as? cast yields null when the owner lacks a default factory, and the fragment's
        // default is used instead.
        return (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
