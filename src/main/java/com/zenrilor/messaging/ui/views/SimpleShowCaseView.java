/*
 * Draws a full-screen tinted mask with a circular hole punched at the target, and dismisses it on
 * touch. A caller runs initialize to clear any earlier showcase, then sets the target, shape,
 * padding, colour, dismiss options, animation and listeners, then calls show. show and hide are
 * guarded by showing, so each notifies its listeners once per cycle. While showing, onDraw
 * rebuilds the mask bitmap on every frame, and every touch is consumed so nothing beneath receives
 * it.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrilor.messaging.interfaces.ISimpleShowCaseListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.CircularRevealAnimationFactory;
import uk.co.deanwild.materialshowcaseview.shape.CircleShape;

/**
 * A tutorial overlay: a coloured mask over the screen with a round hole around the target view
 * (the Mei ball), shown once, dismissed by a touch; listeners hear when it shows and goes.
 */
public class SimpleShowCaseView extends FrameLayout {
    private static final long ANIMATION_MS = 400;

    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ISimpleShowCaseListener> listeners = new ArrayList<>();
    private ViewTarget target;
    private CircleShape shape;
    private CircularRevealAnimationFactory animationFactory;
    private int shapePadding;
    private int maskColour = 0xDD3F51B5;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private boolean showing;

    public SimpleShowCaseView(Context context) {
        this(context, null);
    }

    public SimpleShowCaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this line, the mask would never be drawn.
        setWillNotDraw(false);
        // In CLEAR mode, the shape erases mask pixels to transparent, which makes the hole instead
        // of painting over the mask.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The overlay starts hidden; show makes it visible either directly or through the reveal
        // animation.
        setVisibility(GONE);
    }

    /** Forgets a previous showcase: its target, shape, listeners and options. */
    public void initialize() {
        target = null;
        shape = null;
        animationFactory = null;
        listeners.clear();
        shapePadding = 0;
        dismissOnTouch = false;
        dismissOnTargetTouch = false;
        // maskColour is not reset, so a colour set for an earlier showcase carries over to the
        // next one.
        showing = false;
    }

    public void setShapePadding(int padding) {
        shapePadding = padding;
    }

    public void setTarget(ViewTarget target) {
        this.target = target;
    }

    public void setShape(CircleShape shape) {
        this.shape = shape;
    }

    public void setMaskColour(int colour) {
        maskColour = colour;
    }

    public void setDismissOnTouch(boolean dismiss) {
        dismissOnTouch = dismiss;
    }

    public void setDismissOnTargetTouch(boolean dismiss) {
        dismissOnTargetTouch = dismiss;
    }

    public void addShowcaseListener(ISimpleShowCaseListener listener) {
        listeners.add(listener);
    }

    public void setAnimationFactory(CircularRevealAnimationFactory factory) {
        animationFactory = factory;
    }

    public void show() {
        if (showing) return;
        showing = true;
        Runnable displayed = () -> {
            // The listener list is copied before the loop, so a callback can add listeners or call
            // initialize without breaking the iteration.
            for (ISimpleShowCaseListener l : new ArrayList<>(listeners)) l.onShowcaseDisplayed(this);
        };
        if (animationFactory != null) {
            // With an animation factory, the factory handles visibility and the displayed
            // callback, running a 400 ms reveal that starts at the target's point.
            animationFactory.animateInView(this, center(), ANIMATION_MS, displayed);
        } else {
            setVisibility(VISIBLE);
            displayed.run();
        }
        // Requests a redraw so that onDraw runs now that showing is true.
        invalidate();
    }

    public void hide() {
        if (!showing) return;
        // showing turns false at once, so the mask stops drawing and touches pass through even
        // while the exit animation is still running.
        showing = false;
        Runnable dismissed = () -> {
            for (ISimpleShowCaseListener l : new ArrayList<>(listeners)) l.onShowcaseDismissed(this);
        };
        if (animationFactory != null) {
            animationFactory.animateOutView(this, center(), ANIMATION_MS, dismissed);
        } else {
            setVisibility(GONE);
            dismissed.run();
        }
    }

    private Point center() {
        // Without a target, the animation centres on the view itself: a 1080 by 1920 view animates
        // from the point 540, 960.
        return target != null ? target.getPoint() : new Point(getWidth() / 2, getHeight() / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showing || getWidth() == 0 || getHeight() == 0) return;
        // Drawing into an offscreen bitmap lets CLEAR leave a transparent hole in the mask alone,
        // rather than erasing what lies beneath this view.
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        maskCanvas.drawColor(maskColour);
        if (target != null && shape != null) {
            Point p = target.getPoint();
            // The hole is drawn at the target's point with the erasing paint, and shapePadding is
            // passed through to the shape.
            shape.draw(maskCanvas, erasePaint, p.x, p.y, shapePadding);
        }
        canvas.drawBitmap(mask, 0, 0, null);
        mask.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showing) return false;
        // Only a finger lift can dismiss. With dismissOnTouch set, any lift hides the overlay;
        // otherwise only a lift inside the target's bounds does, and only when
        // dismissOnTargetTouch is set. All other events are still consumed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean onTarget = false;
            if (target != null) {
                Rect b = target.getBounds();
                onTarget = b.contains((int) event.getX(), (int) event.getY());
            }
            if (dismissOnTouch || (onTarget && dismissOnTargetTouch)) hide();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
