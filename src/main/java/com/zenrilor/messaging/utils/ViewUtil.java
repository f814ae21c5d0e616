/*
 * Static helpers for animating, positioning, showing and hiding views, and for routing touches.
 * Fade and slide animations come from the private factory methods and run through animateIn or
 * animateOut. animateIn makes a hidden view visible before animating. animateOut keeps the view
 * visible until the animation ends, then applies the target visibility and completes the returned
 * future. setOnVeryLongClickListener turns a view's touches into click, long-click and
 * very-long-click callbacks using delayed handler messages and the static goneFlag, which every
 * view registered this way shares.
 */
package com.zenrilor.messaging.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.zenrilor.messaging.interfaces.OnVeryLongClickListener;
import com.zenrilor.messaging.ui.views.ComposeViewBase;

public class ViewUtil {

    private static Animation getAlphaAnimation(final float from, final float to, final int duration) {
        final Animation animation = new AlphaAnimation(from, to);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.setDuration(duration);
        return animation;
    }

    /**
     * Passing true makes the set's interpolator apply to both children, and the duration set on
     * the set also applies to each child, so the fade and slide run together.
     */
    private static AnimationSet getAlphaSlideAnimation(final float fromAlpha, final float toAlpha, final float fromYDelta, final float toYDelta, final int duration) {
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setInterpolator(new FastOutSlowInInterpolator());
        animationSet.setDuration(duration);
        animationSet.addAnimation(getAlphaAnimation(fromAlpha, toAlpha, duration));
        animationSet.addAnimation(getSlideBottomAnimation(fromYDelta, toYDelta, duration));
        return animationSet;
    }

    private static Animation getSlideBottomAnimation(final float fromYDelta, final float toYDelta, final int duration) {
        // Only the vertical position moves, and the deltas are absolute pixels; fromYDelta 0 with
        // toYDelta equal to the view height moves it down by its full height.
        final Animation animation = new TranslateAnimation(0.0f, 0.0f, fromYDelta, toYDelta);
        animation.setDuration(duration);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        return animation;
    }

    public static void animateIn(final View view, final Animation animation) {
        // A view that is already visible is left alone, so a second call does not restart the
        // animation.
        if (view.getVisibility() == View.VISIBLE) {
            Log.d(ComposeViewBase.TAG, "animateIn Failed");
            return;
        }

        Log.d(ComposeViewBase.TAG, "animateIn ");
        // Clearing any running animation and resetting this one lets the same Animation instance
        // be reused across calls.
        view.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * The returned future is set to true right away when the view already has toVisibility,
     * otherwise when the animation ends.
     */
    public static ListenableFuture<Boolean> animateOut(final View view, final Animation animation, final int toVisibility, final int delay) {
        final SettableFuture<Boolean> result = new SettableFuture<>();

        if (view.getVisibility() == toVisibility) {
            result.set(true);
            return result;
        }

        view.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        animation.setStartOffset(delay);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Visibility changes only at the end, so the view stays drawn while it animates
                // out.
                view.setVisibility(toVisibility);
                result.set(true);
            }
        });
        view.startAnimation(animation);
        return result;
    }

    public static void fadeIn(final View view, final int duration) {
        animateIn(view, getAlphaAnimation(0, 1, duration));
    }

    public static ListenableFuture<Boolean> fadeOut(final View view, final int duration) {
        // Defaults to GONE, so the view takes no layout space once faded.
        return fadeOut(view, duration, View.GONE);
    }

    public static ListenableFuture<Boolean> fadeOut(final View view, final int duration, final int toVisibility) {
        return animateOut(view, getAlphaAnimation(1, 0, duration), toVisibility, 0);
    }

    public static ListenableFuture<Boolean> fadeSlideOut(final View view, final int duration, final int toVisibility, final int delay) {
        // Slides down by the view's current height; if the view has not been laid out yet,
        // getHeight is 0 and the view only fades.
        return animateOut(view, getAlphaSlideAnimation(1f, 0f, 0f, view.getHeight(), duration), toVisibility, delay);
    }

    /**
     * Set when the 1.5 second or 8 second timer fires and cleared on each ACTION_DOWN.
     */
    private static boolean goneFlag = false;

    @SuppressLint("ClickableViewAccessibility")
    public static void setOnVeryLongClickListener(final View view, final View.OnLongClickListener longClickListener, final View.OnClickListener onClickListener, final OnVeryLongClickListener onVeryLongClickListener) {
        // triggered is true only between the 1.5 and 8 second marks; a one-element array lets the
        // lambdas change it.
        final boolean[] triggered = {false};
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        final android.os.Handler handler = new android.os.Handler();
        view.setSoundEffectsEnabled(true);
        view.setHapticFeedbackEnabled(true);

        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    goneFlag = false;
                    view.setPressed(true);
                    // At 8 seconds the very long click fires and triggered is cleared, so a
                    // release after that calls no other listener.
                    handler.postDelayed(() -> {
                        onVeryLongClickListener.onVeryLongClick(view);
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        goneFlag = true;
                        triggered[0] = false;
                    }, 8000);
                    // At 1.5 seconds a haptic tick marks the long press; releasing at 3 seconds
                    // finds goneFlag and triggered both true and calls the long-click listener.
                    handler.postDelayed(() -> {
                        goneFlag = true;
                        triggered[0] = true;
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }, 1500);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    // Removing all pending callbacks stops both timers, so neither fires after the
                    // gesture ends.
                    handler.removeCallbacksAndMessages(null);
                    break;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    handler.removeCallbacksAndMessages(null);
                    // Released before 1.5 seconds counts as a plain click, and returning false
                    // reports the event as not consumed.
                    if (!goneFlag) {
                        onClickListener.onClick(view);
                        return false;
                    } else if (triggered[0])
                        longClickListener.onLongClick(view);
            }
            return true;
        });
    }


    public static void animateZoom(View v, float value) {
        // Scale is applied at once with no animation, and a value of 0 or less leaves visibility
        // unchanged, so this call only ever makes a view visible.
        if(value > 0 && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);

        }

        v.setScaleX(value);
        v.setScaleY(value);
    }

    public static void animateZoomOut(View v) {
        // Shrinks from the current scale to 0 around the view's center.
        Animation animation = new ScaleAnimation(v.getScaleX(), 0, v.getScaleY(), 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting the scale properties to 0 matches the final frame, and clearing the
                // animation drops the fill-after transform, so a later animateZoom starts from 0.
                v.setVisibility(View.GONE);
                v.setScaleX(0f);
                v.setScaleY(0f);
                v.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(250);
        animation.setInterpolator(new OvershootInterpolator());
        v.startAnimation(animation);
    }

    public static void moveViewToScreenCenter(View view, Activity a, Animation.AnimationListener listener) {
        // Posting defers the work until the view has been measured, so its measured size and
        // window location are valid.
        view.post(() -> {
            DisplayMetrics dm = new DisplayMetrics();
            a.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int statusBarOffset = Utils.getContentTopOffset(a);
            int screenHeight = Math.abs(Utils.getDmHeightPixels(a));
            int targetWidth = view.getMeasuredWidth();
            int targetHeight = view.getMeasuredHeight();
            int[] loc = new int[2];
            view.getLocationInWindow(loc);
            int viewLocX = loc[0];
            int viewLocY = loc[1] - statusBarOffset;
            // With a 1080 px wide display and a 200 px wide view, newLocX = 540 - 100 = 440.
            int newLocX = (dm.widthPixels / 2 - targetWidth / 2);
            // Centers in the area below the content top offset; with screenHeight 1920, an offset
            // of 80 and a view height of 200, newLocY = 920 - 100 = 820.
            int newLocY = (screenHeight - statusBarOffset) / 2 - targetHeight / 2;
            // Deltas are measured from the current position; a view animation changes only
            // drawing, so the layout position stays the same.
            Animation moveAnimation = new TranslateAnimation(0, newLocX - viewLocX, 0, newLocY - viewLocY);
            moveAnimation.setDuration(600);
            moveAnimation.setInterpolator(new LinearOutSlowInInterpolator());
            moveAnimation.setAnimationListener(listener);
            view.startAnimation(moveAnimation);
        });
    }

    public static  void setViewToScreenCenter(View view, Activity a) {
        // Uses the same centering math as moveViewToScreenCenter but places the view at once
        // through setX and setY, without the window-location offset.
        view.post(new Runnable() {
            @Override public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                a.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int statusBarOffset = Utils.getContentTopOffset(a);
                int screenHeight = Math.abs(Utils.getDmHeightPixels(a));
                int targetWidth = view.getMeasuredWidth();
                int targetHeight = view.getMeasuredHeight();
                int newLocX = (dm.widthPixels / 2 - targetWidth / 2);
                int newLocY = (screenHeight - statusBarOffset) / 2 - targetHeight / 2;
                view.setX(newLocX);
                view.setY(newLocY);
            }
        });
    }

    public static ViewParent findParentRecursively(View view, int id) {
        // When the view's own id matches, the view itself is returned, cast to ViewParent.
        if (view.getId() == id)
            return (ViewParent) view;

        try {
            // If the parent is not a View, the cast throws, the stack trace is printed and null is
            // returned; reaching the top with no match also returns null.
            View newView = (View) view.getParent();
            return newView == null ? null : findParentRecursively(newView, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void hideViews(View... views) {
        for (View view : views) {
            // Null entries are skipped.
            if (view == null)
                continue;
            view.setVisibility(View.GONE);
        }
    }

    public static void showViews(View... views) {
        // Every element must be non-null.
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
