/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.CircularRevealAnimationFactory
 * (MaterialShowcaseView, only on JitPack): shows and hides a showcase with a circular reveal
 * centred on its target.
 */
package uk.co.deanwild.materialshowcaseview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.view.View;
import android.view.ViewAnimationUtils;

public class CircularRevealAnimationFactory {

    public void animateInView(View view, Point center, long duration, Runnable onStart) {
        float radius = (float) Math.hypot(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        view.setVisibility(View.VISIBLE);
        if (onStart != null) onStart.run();
        if (view.isAttachedToWindow()) {
            Animator a = ViewAnimationUtils.createCircularReveal(view, center.x, center.y, 0, radius);
            a.setDuration(duration);
            a.start();
        }
    }

    public void animateOutView(View view, Point center, long duration, Runnable onEnd) {
        if (!view.isAttachedToWindow()) {
            view.setVisibility(View.GONE);
            if (onEnd != null) onEnd.run();
            return;
        }
        float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
        Animator a = ViewAnimationUtils.createCircularReveal(view, center.x, center.y, radius, 0);
        a.setDuration(duration);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                if (onEnd != null) onEnd.run();
            }
        });
        a.start();
    }
}
