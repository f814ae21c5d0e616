/*
 * Turns a Kotlin lambda into a LiveData Observer whose identity follows the wrapped function.
 */
package com.zenrilor.messaging.ui.messagelist

/**
 * Adapter to convert lambda to Observer interface
 */
private class ObserverAdapter<T>(
    private val function: (T) -> Unit
) : androidx.lifecycle.Observer<T>, kotlin.jvm.internal.FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }
    override fun getFunctionDelegate(): kotlin.Function<*> = function
    
    /**
     * Two adapters are equal when they wrap function objects that are equal. Another Observer that
     * does not also implement FunctionAdapter is never equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is androidx.lifecycle.Observer<*> && other is kotlin.jvm.internal.FunctionAdapter) {
            getFunctionDelegate() == other.getFunctionDelegate()
        } else false
    }
    
    /**
     * Hashing the same delegate that equals compares keeps equal adapters in the same hash bucket.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
