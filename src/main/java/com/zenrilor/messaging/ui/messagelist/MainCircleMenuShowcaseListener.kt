/*
 * Keeps the arc menu in step with the showcase. It opens the menu with a simulated click when the
 * showcase appears, then closes it and hides the ball on dismiss. If no menu is returned, neither
 * event has any effect.
 */
package com.zenrilor.messaging.ui.messagelist

import android.view.View
import com.zenrilor.messaging.interfaces.ISimpleShowCaseListener
import com.zenrilor.messaging.ui.views.SimpleShowCaseView

internal class MainCircleMenuShowcaseListener(private val activity: MessageListActivity) : ISimpleShowCaseListener {
    override fun onShowcaseDisplayed(showcaseView: SimpleShowCaseView) {
        activity.arcMenuForBallview()?.let {
            if (it.isClose()) it.performClick()
        }
    }

    override fun onShowcaseDismissed(showcaseView: SimpleShowCaseView) {
        activity.arcMenuForBallview()?.let {
            if (it.isOpen()) {
                it.performClick()
                // GONE removes the ball from the layout once the tour ends.
                activity.showcaseArcMenuBinding.animatedBallview.visibility = View.GONE
            }
        }
    }
}
