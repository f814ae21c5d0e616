/*
 * Forwards each invocation to the given producer, returning whatever owner it produces.
 */
package com.zenrilor.messaging.ui.messagelist

import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelOwnerWrapper(
    private val ownerProducer: () -> ViewModelStoreOwner,
) : () -> ViewModelStoreOwner by ownerProducer
