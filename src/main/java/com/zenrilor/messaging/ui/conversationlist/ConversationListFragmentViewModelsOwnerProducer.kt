/*
 * Turns a producer of any value into a ViewModelStoreOwner producer. The value must be an owner,
 * or the cast throws ClassCastException.
 */
package com.zenrilor.messaging.ui.conversationlist

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ConversationListFragmentViewModelsOwnerProducer(private val ownerProducer: Function0<Any>) : Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
  override operator fun invoke(): ViewModelStoreOwner {
    return ownerProducer() as ViewModelStoreOwner
  }
}
