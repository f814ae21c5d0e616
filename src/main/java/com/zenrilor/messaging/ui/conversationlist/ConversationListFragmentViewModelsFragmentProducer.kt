/*
 * Hands back the fragment it was built with wherever a fragment producer is expected.
 */
package com.zenrilor.messaging.ui.conversationlist

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ConversationListFragmentViewModelsFragmentProducer(private val fragment: Fragment) : Lambda<Fragment>(0), Function0<Fragment> {
  override operator fun invoke(): Fragment {
    return fragment
  }
}
