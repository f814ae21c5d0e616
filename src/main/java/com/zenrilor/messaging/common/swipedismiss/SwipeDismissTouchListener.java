/*
 * Follows one touch gesture at a time on a single view. ACTION_DOWN records the start and, if the
 * callbacks allow dismissing the token, starts a velocity tracker. Moves beyond the touch slop
 * turn into a horizontal drag, and ACTION_UP chooses between a slide-out dismissal and a slide
 * back. The velocity tracker doubles as the flag for a gesture in progress, and reset ends every
 * gesture, so the same listener serves the next one.
 */
package com.zenrilor.messaging.common.swipedismiss;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways off the screen. While it is dragged the callbacks hear the
 * progress (0 to 1 of the view's width); a drag past half the width, or a fast fling, dismisses
 * it, anything less slides it back and cancels.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);

        void onProgressDismiss(float angle);

        void onDismissCancelled();
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final long animationTime;
    private float downX;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        this.slop = vc.getScaledTouchSlop();
        // The platform's minimum fling speed is multiplied by 16, so only a fast flick counts as a
        // fling, and slower drags need the half-width distance.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.offsetLocation(view.getTranslationX(), 0);
        // The width is kept at least 1, so the progress and half-width tests never divide by zero
        // for a view not yet laid out.
        int width = Math.max(view.getWidth(), 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returning false leaves the down event unconsumed, so the view's own handling,
                // such as clicks, still runs.
                return false;
            case MotionEvent.ACTION_MOVE: {
                // No tracker means dismissing was not allowed for this gesture, so moves are
                // ignored.
                if (velocityTracker == null) return false;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // Once the drag passes the slop it stays a swipe until reset, even if the finger
                // comes back.
                if (Math.abs(deltaX) > slop) swiping = true;
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Progress is the dragged share of the width, capped at 1: with width 400, a
                    // drag of -100 gives 0.25.
                    callbacks.onProgressDismiss(Math.min(1f, Math.abs(deltaX) / width));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) return false;
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocity is measured in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                // A drag of more than half the width dismisses, as 250 of 400 does. So does a
                // fling faster than the threshold, but only as part of a swipe and in the same
                // direction as the drag, so a fling back toward the start does not dismiss.
                boolean dismiss = Math.abs(deltaX) > width / 2f
                        || (swiping && Math.abs(velocityX) > minFlingVelocity && (velocityX > 0) == (deltaX > 0));
                if (dismiss) {
                    final boolean right = deltaX > 0;
                    // The view slides a full width out in the drag's direction while it fades.
                    // onDismiss runs only after the animation, and translation and alpha are then
                    // restored so that a reused view shows again.
                    view.animate().translationX(right ? width : -width).alpha(0).setDuration(animationTime)
                            .withEndAction(() -> {
                                callbacks.onDismiss(view, token);
                                view.setTranslationX(0);
                                view.setAlpha(1f);
                            });
                } else if (swiping) {
                    view.animate().translationX(0).alpha(1).setDuration(animationTime);
                    callbacks.onDismissCancelled();
                }
                reset();
                // The up event is consumed only when dismissing.
                return dismiss;
            }
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) return false;
                // A cancelled gesture always slides back, but tells the callbacks only if it had
                // become a swipe.
                view.animate().translationX(0).alpha(1).setDuration(animationTime);
                if (swiping) callbacks.onDismissCancelled();
                reset();
                return false;
        }
        return false;
    }

    private void reset() {
        // Recycling returns the tracker to the platform's pool, so it must not be used afterwards,
        // hence the null.
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        swiping = false;
    }
}
