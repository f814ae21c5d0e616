/*
 * Wraps a fragment as a no-argument function that always returns that same instance.
 */
package com.zenrilor.messaging.ui.messagelist

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

internal class FragmentProducer(
    private val fragment: Fragment
) : Function0<Fragment> {
    override fun invoke() = fragment
}
