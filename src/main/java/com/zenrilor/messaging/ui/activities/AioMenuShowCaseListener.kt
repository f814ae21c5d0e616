/*
 * Keeps arcMenuAIOff in step with the spotlight. It clicks the menu when the spotlight appears and
 * the menu is closed, and clicks it again on dismissal if it is open.
 */
package com.zenrilor.messaging.ui.activities

import android.view.View

import com.zenrilor.messaging.interfaces.ISimpleShowCaseListener
import com.zenrilor.messaging.ui.views.SimpleShowCaseView

class AioMenuShowCaseListener internal constructor(private val mainActivity: MainActivity) :
    ISimpleShowCaseListener {

    override fun onShowcaseDisplayed(showcaseView: SimpleShowCaseView) {
        if (mainActivity.showCaseBinding.arcMenuAIOff.isClose) {
            mainActivity.showCaseBinding.arcMenuAIOff.clearAnimation()
            mainActivity.showCaseBinding.arcMenuAIOff.performClick()
        }
    }

    override fun onShowcaseDismissed(showcaseView: SimpleShowCaseView) {
        if (mainActivity.showCaseBinding.arcMenuAIOff.isOpen) {
            // The ball view is hidden only in this branch, so if the menu is already closed at
            // dismissal the ball stays visible.
            mainActivity.showCaseBinding.arcMenuAIOff.performClick()
            mainActivity.showCaseBinding.animatedBallview.visibility = View.GONE
        }
    }
}
