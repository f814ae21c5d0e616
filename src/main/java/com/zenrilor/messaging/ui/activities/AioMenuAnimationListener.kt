/*
 * Runs when the ball view's entrance animation ends and turns that ball into the target of a
 * spotlight tutorial. It stops the finished animation and calls ViewUtil.setViewToScreenCenter on
 * the ball. It then posts the showcase setup so that it runs on the UI thread after this callback
 * returns. The setup configures the shared showcase view from MainActivity's binding and attaches
 * AioMenuShowCaseListener, which clicks the arcMenuAIOff menu as the spotlight appears and is
 * dismissed.
 */
package com.zenrilor.messaging.ui.activities

import android.view.animation.Animation

import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.views.ViewTarget
import com.zenrilor.messaging.utils.ViewUtil

import uk.co.deanwild.materialshowcaseview.CircularRevealAnimationFactory
import uk.co.deanwild.materialshowcaseview.shape.CircleShape

class AioMenuAnimationListener internal constructor(private val mainActivity: MainActivity) :
    Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        mainActivity.showCaseBinding.animatedBallview.clearAnimation()
        ViewUtil.setViewToScreenCenter(
            mainActivity.showCaseBinding.animatedBallview, mainActivity
        )

        // Deferred with post so the target and shape read the ball only after the calls above have
        // run and the queued UI work ahead of it is done.
        mainActivity.showCaseBinding.animatedBallview.post {
            mainActivity.showCaseBinding.simpleShowCaseView.initialize()
            mainActivity.showCaseBinding.simpleShowCaseView.setShapePadding(1)
            // Target and shape each get their own ViewTarget, built from the same ball, activity
            // and showcase view.
            mainActivity.showCaseBinding.simpleShowCaseView.setTarget(
                ViewTarget(
                    mainActivity.showCaseBinding.animatedBallview, mainActivity,
                    mainActivity.showCaseBinding.simpleShowCaseView
                )
            )
            mainActivity.showCaseBinding.simpleShowCaseView.setShape(
                CircleShape(
                    ViewTarget(
                        mainActivity.showCaseBinding.animatedBallview, mainActivity,
                        mainActivity.showCaseBinding.simpleShowCaseView
                    )
                )
            )

            mainActivity.showCaseBinding.simpleShowCaseView.setMaskColour(
                ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.8f)
            )

            mainActivity.showCaseBinding.simpleShowCaseView.setDismissOnTouch(true)
            mainActivity.showCaseBinding.simpleShowCaseView.setDismissOnTargetTouch(true)

            mainActivity.showCaseBinding.simpleShowCaseView.addShowcaseListener(
                AioMenuShowCaseListener(mainActivity)
            )

            mainActivity.showCaseBinding.simpleShowCaseView.setAnimationFactory(
                CircularRevealAnimationFactory()
            )

            mainActivity.showCaseBinding.simpleShowCaseView.setDismissOnTargetTouch(true)
            mainActivity.showCaseBinding.simpleShowCaseView.show()
        }
    }
}
