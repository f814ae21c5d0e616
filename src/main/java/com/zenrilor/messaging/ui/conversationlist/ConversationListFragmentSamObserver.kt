/*
 * Adapts a Kotlin function into a lifecycle Observer that passes each changed value straight to
 * that function.
 */
package com.zenrilor.messaging.ui.conversationlist

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

internal class ConversationListFragmentSamObserver internal constructor(private val function: Function1<Any?, Unit>) :
    Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Two wrappers are equal when they hold equal functions, and hashCode follows the same rule,
     * so a new wrapper of the same function counts as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            getFunctionDelegate() == (other as FunctionAdapter).getFunctionDelegate()
        } else false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
