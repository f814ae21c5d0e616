/*
 * Supplies CreationExtras for an activity's ViewModel lookup, preferring an optional
 * caller-supplied producer over the activity's own defaults.
 */
package com.zenrilor.messaging.ui.autopilot

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Singular producer defaultViewModelCreationExtras m vraci extras z aktivity.
 */
class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        // A null producer and a null result both fall through to the activity defaults.
        return extras ?: activity.defaultViewModelCreationExtras
    }
}
