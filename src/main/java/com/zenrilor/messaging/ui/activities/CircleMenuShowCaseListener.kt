/*
 * Clicks arcMenu when the spotlight appears with the menu closed, and clicks it back on dismissal
 * if it is still open, hiding the ball only in that case. Unlike the AIOff listener, it does not
 * clear the menu's animation before clicking.
 */
package com.zenrilor.messaging.ui.activities

import android.view.View

import com.zenrilor.messaging.interfaces.ISimpleShowCaseListener
import com.zenrilor.messaging.ui.views.SimpleShowCaseView

class CircleMenuShowCaseListener(private val mainActivity: MainActivity) :
    ISimpleShowCaseListener {

    override fun onShowcaseDisplayed(showcaseView: SimpleShowCaseView) {
        if (mainActivity.showCaseBinding.arcMenu.isClose) {
            mainActivity.showCaseBinding.arcMenu.performClick()
        }
    }

    override fun onShowcaseDismissed(showcaseView: SimpleShowCaseView) {
        if (mainActivity.showCaseBinding.arcMenu.isOpen) {
            mainActivity.showCaseBinding.arcMenu.performClick()
            mainActivity.showCaseBinding.animatedBallview.visibility = View.GONE
        }
    }
}
