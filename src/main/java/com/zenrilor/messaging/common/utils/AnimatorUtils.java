/*
 * Slides views up or down by their own height, and fades, shakes or restarts view animations,
 * using the android.view.animation framework. Each slide method builds a TranslateAnimation from
 * the view's current height. It uses the platform's medium animation duration and a
 * fast-out-slow-in curve, and makes the view VISIBLE so it is drawn while moving. When the target
 * is View.GONE, the end callback posts the visibility change to a Handler, so the view is hidden
 * only after the slide ends. The card variants also pass the end event to a caller's listener.
 */
package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;
import com.zenrilor.R;

public class AnimatorUtils {

    /**
     * With VISIBLE the card enters from below: a 200 px card starts at offset 200 and moves to 0.
     * With any other value it leaves upward, from 0 to -200. The caller's listener is reached only
     * through the GONE branch of the end callback.
     */
    public static void slideToTop(CircularRevealCardView view, int viewType, Animation.AnimationListener listener) {
        TranslateAnimation animation;
        final int viewTypeConstant = viewType;
        if (viewTypeConstant == View.VISIBLE)
            animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        else
            animation = new TranslateAnimation(0, 0, 0, -view.getHeight());

        animation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        // Fill-after keeps the final transform only for the entering slide. When hiding, the
        // translation is dropped at the end and the posted visibility change removes the view.
        if (viewTypeConstant == View.VISIBLE)
            animation.setFillAfter(true);
        animation.setInterpolator(
                view.getContext(),
                android.R.interpolator.fast_out_slow_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener is only notified once the view has been hidden
                if (viewTypeConstant == View.GONE) {
                    // new Handler() binds to the looper of the thread running this callback, so
                    // the visibility change and the listener call run as a later message after
                    // onAnimationEnd returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewTypeConstant);
                            listener.onAnimationEnd(animation);
                        }
                    });
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Visibility is forced to VISIBLE before starting, also when hiding, because a GONE or
        // INVISIBLE view is not drawn and the slide would not be seen.
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(animation);
    }

    /**
     * Mirror of slideToTop: VISIBLE drops the view in from above (offset -height to 0). Any other
     * value pushes it down by its height, e.g. 0 to 120 for a 120 px view. No listener is taken.
     */
    public static void slideToBottom(final View view, final int viewType) {
        TranslateAnimation animation;
        if (viewType == View.VISIBLE) {
            animation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        }
        else {
            animation = new TranslateAnimation(0, 0, 0, view.getHeight());
        }
        animation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        if (viewType == View.VISIBLE) {
            animation.setFillAfter(true);
        }
        animation.setInterpolator(
                view.getContext(),
                android.R.interpolator.fast_out_slow_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewType == View.GONE) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewType);
                        }
                    });
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(animation);
    }

    /**
     * Same slide as the card overload, but for any View and without a listener.
     */
    public static void slideToTop(final View view, final int viewType) {
        TranslateAnimation animation;
        if (viewType == View.VISIBLE) {
            animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        }
        else {
            animation = new TranslateAnimation(0, 0, 0, -view.getHeight());
        }
        animation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        if (viewType == View.VISIBLE) {
            animation.setFillAfter(true);
        }
        animation.setInterpolator(
                view.getContext(),
                android.R.interpolator.fast_out_slow_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewType == View.GONE) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewType);
                        }
                    });
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(animation);
    }

    /**
     * Does nothing if either argument is null; otherwise plays the app's shake animation resource
     * on the view.
     */
    public static void shakeView(Context context, View view) {
        if (view == null || context == null)
            return;

        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
    }

    /**
     * Returns a new, unstarted fade from start to end alpha (0 to 1 fades in) lasting time
     * milliseconds. The caller starts it, for example through animateIn.
     */
    public static Animation getAlphaAnimation(float start, float end, int time) {
        Animation animation = new AlphaAnimation(start, end);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.setDuration(time);
        return animation;
    }

    public static void animateIn(final View view, Animation animation) {
        // Clearing any running animation and resetting this one lets the same Animation instance,
        // such as one from getAlphaAnimation, play again from its start after it has ended.
        view.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * Unlike the card slideToTop, this calls the listener's onAnimationEnd for every viewType,
     * directly from the end callback.
     */
    public static void slideToBottom(final CircularRevealCardView view, int viewType, Animation.AnimationListener listener) {
        TranslateAnimation animation;
        if (viewType == View.VISIBLE) {
            animation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        }
        else {
            animation = new TranslateAnimation(0, 0, 0, view.getHeight());
        }
        animation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        if (viewType == View.VISIBLE) {
            animation.setFillAfter(true);
        }
        animation.setInterpolator(
                view.getContext(),
                android.R.interpolator.fast_out_slow_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewType == View.GONE) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewType);

                        }
                    });
                }
                // This runs before the posted setVisibility, so when hiding, the listener sees the
                // view still VISIBLE.
                listener.onAnimationEnd(animation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(animation);
    }

}
