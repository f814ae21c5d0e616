/*
 * When the ball view's animation finishes, this sets up and shows a spotlight tutorial around that
 * ball for the circular arcMenu. It clears the finished animation and calls
 * ViewUtil.setViewToScreenCenter on the ball. It then posts the showcase configuration to run on
 * the UI thread after this callback. The shared showcase view from MainActivity's binding gets a
 * circular shape, a theme-coloured mask, touch dismissal, and a CircleMenuShowCaseListener that
 * opens and closes arcMenu along with the spotlight.
 */
package com.zenrilor.messaging.ui.activities

import android.view.animation.Animation

import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.views.ViewTarget
import com.zenrilor.messaging.utils.ViewUtil

import uk.co.deanwild.materialshowcaseview.CircularRevealAnimationFactory
import uk.co.deanwild.materialshowcaseview.shape.CircleShape

class CircleMenuAnimationListener internal constructor(private val mainActivity: MainActivity) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        mainActivity.showCaseBinding.animatedBallview.clearAnimation()
        ViewUtil.setViewToScreenCenter(
            mainActivity.showCaseBinding.animatedBallview,
            mainActivity
        )

        // Posting lets the showcase read the ball only after the calls above have finished and the
        // queued UI work ahead of it has run.
        mainActivity.showCaseBinding.animatedBallview.post {
            mainActivity.showCaseBinding.simpleShowCaseView.initialize()
            mainActivity.showCaseBinding.simpleShowCaseView.setShapePadding(1)
            mainActivity.showCaseBinding.simpleShowCaseView.setTarget(
                ViewTarget(
                    mainActivity.showCaseBinding.animatedBallview, mainActivity,
                    mainActivity.showCaseBinding.simpleShowCaseView
                )
            )
            // The shape wraps a second ViewTarget built from the same three arguments as the
            // target.
            mainActivity.showCaseBinding.simpleShowCaseView.setShape(
                CircleShape(
                    ViewTarget(
                        mainActivity.showCaseBinding.animatedBallview,
                        mainActivity,
                        mainActivity.showCaseBinding.simpleShowCaseView
                    )
                )
            )

            // The mask is the theme colour passed through adjustAlpha with 0.8f.
            mainActivity.showCaseBinding.simpleShowCaseView.setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.8f))
            mainActivity.showCaseBinding.simpleShowCaseView.setDismissOnTouch(true)
            mainActivity.showCaseBinding.simpleShowCaseView.setDismissOnTargetTouch(true)
            mainActivity.showCaseBinding.simpleShowCaseView.addShowcaseListener(
                CircleMenuShowCaseListener(
                    mainActivity
                )
            )
            mainActivity.showCaseBinding.simpleShowCaseView.setAnimationFactory(CircularRevealAnimationFactory())
            mainActivity.showCaseBinding.simpleShowCaseView.setDismissOnTargetTouch(true)
            mainActivity.showCaseBinding.simpleShowCaseView.show()
        }
    }
}
