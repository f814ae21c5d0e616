/*
 * Returns the activity's default ViewModel factory on every invocation, for use where a
 * factory-producing function is expected.
 */
package com.zenrilor.messaging.ui.messagelist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultViewModelFactoryProducer(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
