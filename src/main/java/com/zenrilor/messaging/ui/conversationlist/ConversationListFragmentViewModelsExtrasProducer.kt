/*
 * Supplies the creation extras for the fragment's view models. Explicit extras come first, then
 * the owner's default extras, then empty extras.
 */
package com.zenrilor.messaging.ui.conversationlist

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ConversationListFragmentViewModelsExtrasProducer(private val extrasProducer: Function0<CreationExtras>?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
  override operator fun invoke(): CreationExtras {
    val extras: CreationExtras? = extrasProducer?.invoke()
    if (extras != null) {
      return extras
    }
    // The lazy owner is only resolved when no explicit extras were produced.
    val owner: ViewModelStoreOwner = ownerDelegate.value
    return if (owner is HasDefaultViewModelProviderFactory) {
      owner.defaultViewModelCreationExtras
    } else {
      // An owner without a default factory offers no default extras.
      CreationExtras.Empty
    }
  }
}
