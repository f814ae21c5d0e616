/*
 * Exposes the wrapped owner producer as its own Function0, delegating invoke to it unchanged.
 */
package com.zenrilor.messaging.ui.messagelist

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

internal class OwnerProducer2(
    private val ownerProducer: Function0<ViewModelStoreOwner>
) : Function0<ViewModelStoreOwner> by ownerProducer
