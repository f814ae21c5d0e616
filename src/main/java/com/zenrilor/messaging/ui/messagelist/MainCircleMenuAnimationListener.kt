/*
 * When the ball view's animation finishes, this listener centres the ball on screen and then, in a
 * posted runnable, sets up and shows a circular showcase around it. The showcase dismisses on any
 * touch, reveals with a circular animation and sends its display and dismiss events to
 * MainCircleMenuShowcaseListener, which opens and closes the arc menu.
 */
package com.zenrilor.messaging.ui.messagelist

import android.view.animation.Animation
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.views.ViewTarget
import com.zenrilor.messaging.utils.ViewUtil
import uk.co.deanwild.materialshowcaseview.CircularRevealAnimationFactory
import uk.co.deanwild.materialshowcaseview.shape.CircleShape

internal class MainCircleMenuAnimationListener(private val activity: MessageListActivity) : Animation.AnimationListener {
    /**
     * No-op. Only the end of the animation matters to this listener.
     */
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        // Stops the finished animation on the ball so that the centring below moves the view
        // itself.
        activity.showcaseArcMenuBinding.animatedBallview.clearAnimation()
        ViewUtil.setViewToScreenCenter(activity.showcaseArcMenuBinding.animatedBallview, activity)
        // Posting defers the showcase setup until after the repositioned ball has been laid out,
        // so the target reads its centred location.
        activity.showcaseArcMenuBinding.animatedBallview.post {
            activity.showcaseArcMenuBinding.simpleShowCaseView.initialize()
            activity.showcaseArcMenuBinding.simpleShowCaseView.setShapePadding(1)
            // The target and the circle shape are each built around their own ViewTarget of the
            // same ball view.
            activity.showcaseArcMenuBinding.simpleShowCaseView.setTarget(
                ViewTarget(
                    activity.showcaseArcMenuBinding.animatedBallview,
                    activity,
                    activity.showcaseArcMenuBinding.simpleShowCaseView
                )
            )
            activity.showcaseArcMenuBinding.simpleShowCaseView.setShape(
                CircleShape(
                    ViewTarget(
                        activity.showcaseArcMenuBinding.animatedBallview,
                        activity,
                        activity.showcaseArcMenuBinding.simpleShowCaseView
                    )
                )
            )
            // The mask is the theme colour at 0.8 alpha, so the screen behind the cut-out stays
            // partly visible.
            activity.showcaseArcMenuBinding.simpleShowCaseView.setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.8f))
            activity.showcaseArcMenuBinding.simpleShowCaseView.setDismissOnTouch(true)
            activity.showcaseArcMenuBinding.simpleShowCaseView.setDismissOnTargetTouch(true)
            activity.showcaseArcMenuBinding.simpleShowCaseView.addShowcaseListener(MainCircleMenuShowcaseListener(activity))
            activity.showcaseArcMenuBinding.simpleShowCaseView.setAnimationFactory(CircularRevealAnimationFactory())
            activity.showcaseArcMenuBinding.simpleShowCaseView.setDismissOnTargetTouch(true)
            activity.showcaseArcMenuBinding.simpleShowCaseView.show()
        }
    }

    /**
     * No-op, for the same reason as onAnimationStart.
     */
    override fun onAnimationRepeat(animation: Animation) {}
}
