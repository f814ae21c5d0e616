/*
 * Builds a slide transition that moves content in from, or out to, the right edge.
 */
package com.zenrilor.messaging.utils.transitions;

import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;

public class TransitionHelper {

    public static Transition makeRightSlideTransition(CACompatActivity a) {
        final Slide slide = new Slide();
        // Excluding the status bar and navigation bar backgrounds and the action bar container
        // keeps them fixed while the content slides.
        slide.excludeTarget(android.R.id.navigationBarBackground, true);
        slide.excludeTarget(android.R.id.statusBarBackground, true);
        slide.excludeTarget(a.getWindow().getDecorView().findViewById(R.id.action_bar_container), true);
        slide.setSlideEdge(Gravity.RIGHT);
        slide.setInterpolator(new LinearOutSlowInInterpolator());
        // The duration is the platform's short animation time, in milliseconds.
        slide.setDuration(a.getResources().getInteger(android.R.integer.config_shortAnimTime));
        return slide;
    }
}
