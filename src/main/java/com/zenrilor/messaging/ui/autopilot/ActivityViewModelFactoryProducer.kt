/*
 * Returns the activity's default ViewModelProvider.Factory, reading the property again on every
 * call instead of caching it, so it can serve as a lazy factory producer.
 */
package com.zenrilor.messaging.ui.autopilot

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Singular producer defaultViewModelFactory m vraci factory z aktivity.
 */
class ActivityViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
