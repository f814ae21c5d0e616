/*
 * Runs when the view is about to draw. It marks the fragment's first load as done, renders its
 * inbox state and tells the main activity's tab host that content is ready.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.view.View
import com.zenrilor.messaging.ui.activities.MainActivity

class ConversationListFragmentPreDrawRunnable(
    val view: View,
    val fragment: ConversationListFragment,
    val hasRealConversations: Boolean
) :
    Runnable {
    override fun run() {
        // A null binding means the fragment's view is gone, so nothing is touched.
        if (fragment._binding !== null) {
            fragment.hasCompletedFirstLoad = true
            fragment.renderInboxState(hasRealConversations)
            val activity: MainActivity? = fragment.activity as? MainActivity
            activity?.slidingTabsFragment?.onFirstContentReady()
        }
    }

}
