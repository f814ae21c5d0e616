/*
 * Draws an animated chart of five concentric rings around a pulsing central ball, which shows a
 * bitmap, a circle-clipped contact picture or initials. Callers hand each ring a value through
 * startTrait1 to startTrait5. An ObjectAnimator first fades in the ring's title by driving its
 * text alpha. When that ends, it sets the ring's show flag and animates the ring's value from 0 up
 * to the target. Both animators reach the view through the public setters, which store the value
 * and call invalidate so onDraw repaints. Geometry is computed once in onLayout from the view
 * centre, the screen density and the static MULTIPLIER; drawing and onTouchEvent share it, and
 * onTouchEvent reports a tap on a ring's stroke band to the registered listener.
 */
package com.zenrilor.personality;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.ImageUtils;

public class PersonalityView extends View {
    /**
     * Scale factor for the chart's dp sizes: ring radii, stroke widths and most text sizes.
     * Because it is static, one value is shared by every instance, and both the constructor and
     * setMultiplier overwrite it. Paint sizes already set in a constructor keep the value they
     * were built with.
     */
    static float MULTIPLIER = 1.12f;
    private static final String TAG = "PersonalityView";
    /**
     * Set in onLayout to 20% of the view width, e.g. 216 px for a 1080 px wide view. The drawn
     * ball radius is this times ballScale.
     */
    private double ballRadius;
    private Bitmap mei_image;

    /**
     * Source rectangle of the logo bitmap. mei_image_dest_rect is built in onLayout as a square of
     * side ballRadius centred on the view, and contact images and initials are drawn into that
     * same square.
     */
    Rect mei_image_src_rect;
    Rect mei_image_dest_rect;
    private Bitmap contact_image;
    private Rect contact_image_src_rect;
    private String contact_initials;
    /**
     * Filled by getTextBounds in setContactInitials and used by drawBall to centre the initials
     * vertically.
     */
    private Rect contact_initials_bounds;
    /**
     * Receives ring taps from onTouchEvent and is set through setListener.
     */
    private MyEventListener myEventListener;

    private int progressColor = Color.WHITE;
    private int progressAniColor = Color.LTGRAY;
    /**
     * Grey used by traitValueUnfilled, the background track behind every ring.
     */
    private int unfilledSectionColor = 0xFF777777;

    /**
     * Current fill fraction of each ring, written by its animator. onDraw turns it into a sweep of
     * unit*240 degrees and a label of unit*100 percent, so 0.5 gives a 120° sweep and "50%".
     */
    private float trait1Unit = 0;
    private float trait2Unit = 0;
    private float trait3Unit = 0;
    private float trait4Unit = 0;
    private float trait5Unit = 0;

    /**
     * Title alpha for each ring, from 0 to 255. startTraitN animates it from 0 up to 255, and
     * onDraw applies it to the title paint on every frame.
     */
    private int trait1TextUnit = 0;
    private int trait2TextUnit = 0;
    private int trait3TextUnit = 0;
    private int trait4TextUnit = 0;
    private int trait5TextUnit = 0;
    /**
     * Set true when a ring's title fade ends; until then onDraw skips that ring and its bubble.
     * The shown code never sets these back to false.
     */
    private boolean showTrait1 = false;
    private boolean showTrait2 = false;
    private boolean showTrait3 = false;
    private boolean showTrait4 = false;
    private boolean showTrait5 = false;
    private boolean showTrait1Text = false;
    private boolean showTrait2Text = false;
    private boolean showTrait3Text = false;
    private boolean showTrait4Text = false;
    private boolean showTrait5Text = false;

    /**
     * Stroke width in dp before conversion. The rings use dip(8*MULTIPLIER), while the tap band in
     * onTouchEvent extends dip(8) on each side of a ring's radius.
     */
    float traitValueStrokeWidth = 8;
    private int ballUnit = 0;
    /**
     * Fraction of ballRadius used for the drawn ball. It starts at 0, so the ball has zero radius
     * until startBallAnimation drives it between 1 and 0.6.
     */
    private float ballScale = 0;
    float size = 0;
    /**
     * View centre in px, set once in onLayout. Ring arcs, bubbles, title paths and touch distances
     * are all measured from this point.
     */
    private int centerx = 0;
    private int centery = 0;
    /**
     * Ball centre, kept apart from the ring centre so setBallx can move the ball alone.
     */
    private int ballx = 0;
    private int bally = 0;
    /**
     * Duration in ms of each ring's fill and of each half of the ball pulse. It is read when an
     * animator is built, so a change affects only later starts.
     */
    private int traitAnimationTime = 1000;

    private final Paint ball;
    private final Paint traitEndCirclePaint;
    private final Paint traitEndCircleTextPaint;
    private final Paint linePaint;
    /**
     * Full-length, round-capped grey track drawn under each ring's fill.
     */
    private final Paint traitValueUnfilled;

    private final Paint trait1Paint;
    private final Paint trait2Paint;
    private final Paint trait3Paint;
    private final Paint trait4Paint;
    private final Paint trait5Paint;

    /**
     * Blurred strokes drawn over each fill to give it a glow. They share the fill's colour and
     * width; rings 1 to 4 blur by 15 px and ring 5 by dip(8).
     */
    private final Paint trait1Shade;
    private final Paint trait2Shade;
    private final Paint trait3Shade;
    private final Paint trait4Shade;
    private final Paint trait5Shade;

    private final Paint trait1TextPaint;
    private final Paint trait2TextPaint;
    private final Paint trait3TextPaint;
    private final Paint trait4TextPaint;
    private final Paint trait5TextPaint;
    private Paint contactInitialsPaint;

    /**
     * Timing curve for the ring fill animators only, linear unless setTraitAnimationInterpolator
     * replaces it.
     */
    private Interpolator traitAnimationInterpolator;
    public int width;
    public int height;
    /**
     * Guards onLayout so the geometry is computed once; ResetLayout clears it.
     */
    boolean layoutCreated = false;
    /**
     * Arc bounds for the rings, at radii 60, 80, 100, 120 and 140 dp times MULTIPLIER, from inner
     * to outer.
     */
    public RectF trait1Rect;
    public RectF trait2Rect;
    public RectF trait3Rect;
    public RectF trait4Rect;
    public RectF trait5Rect;

    /**
     * Bounds 5 dp*MULTIPLIER larger than the matching ring rect. The title paths are built on
     * them, so each title runs just outside its ring.
     */
    public RectF trait1TextRect;
    public RectF trait2TextRect;
    public RectF trait3TextRect;
    public RectF trait4TextRect;
    public RectF trait5TextRect;

    Context context;
    /**
     * Display density, used by dip() to turn dp into px.
     */
    float scale;
    /**
     * This flag and isContactInitials choose what drawBall shows inside the ball. Initials win
     * over an image, and the shown code never clears either flag.
     */
    public boolean isContactImage = false;
    private boolean isContactInitials = false;


    /**
     * onDraw adds the top half of each text rect to these paths, and the ring titles are drawn
     * along them.
     */
    private Path trait1path;
    private Path trait2path;
    private Path trait3path;
    private Path trait4path;
    private Path trait5path;

    /**
     * Callbacks fired by onTouchEvent on ACTION_DOWN, one per ring, with trait1 the innermost and
     * trait5 the outermost.
     */
    public interface MyEventListener {
        void onTrait1Touched();
        void onTrait2Touched();
        void onTrait3Touched();
        void onTrait4Touched();
        void onTrait5Touched();
    }

    float dip;

    /**
     * Builds every Paint, rect and path up front. Theme colours are read from ThemeManager here
     * and copied into the paints as ints, so existing paints keep the colours current at
     * construction.
     */
    public PersonalityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        scale = context.getResources().getDisplayMetrics().density;
        int height = dm.heightPixels;
        float density = dm.density;
        // Screen width in dp. For example, 1080 px / 2.625 density ≈ 411 dp falls between the
        // thresholds and leaves MULTIPLIER as it already is; 540 dp picks 1.19, and 320 dp or less
        // picks 0.80.
        float xDpi = dm.widthPixels / density;

        // Scale the chart to the screen width in dp
        if (xDpi >= 500){
            MULTIPLIER = 1.19f;
        } else if(xDpi <=320){
            MULTIPLIER = 0.80f;
        }

        Log.d(TAG, "PieChart: " + dm.densityDpi + "  --  " + dm.widthPixels);
        Log.d(TAG, "PieChart: " + xDpi);

        dip = scale;

        ball = new Paint();
        ball.setAntiAlias(true);
        ball.setStyle(Paint.Style.FILL);
        ball.setColor(ThemeManager.getColor());

        contact_initials_bounds = new Rect();
        contactInitialsPaint = new Paint();
        contactInitialsPaint.setAntiAlias(true);
        contactInitialsPaint.setStyle(Paint.Style.FILL);
        contactInitialsPaint.setColor(ThemeManager.getTextOnColorPrimary());
        contactInitialsPaint.setTextAlign(Paint.Align.CENTER);
        // Uses MULTIPLIER as it stands after the width check above, as do the other scaled sizes
        // in this constructor.
        contactInitialsPaint.setTextSize(dip(24*MULTIPLIER));

        traitEndCirclePaint = new Paint();
        traitEndCirclePaint.setAntiAlias(true);
        traitEndCirclePaint.setStyle(Paint.Style.FILL);
        traitEndCirclePaint.setColor(ThemeManager.getColor());

        traitEndCircleTextPaint = new Paint();
        traitEndCircleTextPaint.setAntiAlias(true);
        traitEndCircleTextPaint.setStyle(Paint.Style.FILL);
        traitEndCircleTextPaint.setTextAlign(Paint.Align.CENTER);
        // The percentage text is a fixed 12 dp, while the bubble around it has a radius of
        // dip(12*MULTIPLIER).
        traitEndCircleTextPaint.setTextSize(dip(12));
        traitEndCircleTextPaint.setColor(ThemeManager.getTextOnColorPrimary());

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);

        linePaint.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        linePaint.setColor(ThemeManager.getColor());

        traitValueUnfilled = new Paint();
        traitValueUnfilled.setAntiAlias(true);
        traitValueUnfilled.setStyle(Paint.Style.STROKE);
        traitValueUnfilled.setStrokeCap(Paint.Cap.ROUND);
        traitValueUnfilled.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        traitValueUnfilled.setColor(unfilledSectionColor);

        // The logo drawable is tinted with the on-primary text colour; SRC_ATOP keeps its shape
        // and replaces its colour. It is then converted once by ImageUtils.drawableToBitmap with
        // 250 and 250 as the size arguments.
        Drawable mei_drawable = context.getResources().getDrawable(R.drawable.ic_mei_logo_plain_text_old, context.getTheme());
        mei_drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);

        mei_image = ImageUtils.drawableToBitmap(mei_drawable, 250, 250);
        mei_image_src_rect = new Rect(0, 0, mei_image.getWidth()-1, mei_image.getHeight()-1);


        trait1Shade = new Paint();
        trait1Shade.setAntiAlias(true);
        trait1Shade.setStyle(Paint.Style.STROKE);
        trait1Shade.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait1Shade.setColor(ThemeManager.getColor());
        trait1Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));


        trait2Shade = new Paint();
        trait2Shade.setAntiAlias(true);
        trait2Shade.setStyle(Paint.Style.STROKE);
        trait2Shade.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait2Shade.setColor(ThemeManager.getColor());
        trait2Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        trait3Shade = new Paint();
        trait3Shade.setAntiAlias(true);
        trait3Shade.setStyle(Paint.Style.STROKE);
        trait3Shade.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait3Shade.setColor(ThemeManager.getColor());
        trait3Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        trait4Shade = new Paint();
        trait4Shade.setAntiAlias(true);
        trait4Shade.setStyle(Paint.Style.STROKE);
        trait4Shade.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait4Shade.setColor(ThemeManager.getColor());
        trait4Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        trait5Shade = new Paint();
        trait5Shade.setAntiAlias(true);
        trait5Shade.setStyle(Paint.Style.STROKE);
        trait5Shade.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait5Shade.setColor(ThemeManager.getColor());
        trait5Shade.setMaskFilter(new BlurMaskFilter(dip(8), BlurMaskFilter.Blur.NORMAL));


        trait1Paint = new Paint();
        trait1Paint.setAntiAlias(true);
        trait1Paint.setStyle(Paint.Style.STROKE);
        trait1Paint.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait1Paint.setColor(ThemeManager.getColor());
        trait1Paint.setStrokeCap(Paint.Cap.ROUND);

        trait1TextPaint = new Paint();
        trait1TextPaint.setAntiAlias(true);
        trait1TextPaint.setTextAlign(Paint.Align.CENTER);
        trait1TextPaint.setTextSize(dip(15*MULTIPLIER));
        trait1TextPaint.setLetterSpacing(0.1f);
        trait1TextPaint.setStyle(Paint.Style.FILL);
        trait1TextPaint.setColor(ThemeManager.getColor());
        // The title paints start at alpha 0, the TextUnit fields' initial value, so titles are
        // invisible until their fade runs. The shadow layer in the theme colour adds a soft glow.
        trait1TextPaint.setAlpha(trait1TextUnit);
        trait1TextPaint.setShadowLayer(8, 0,0,ThemeManager.getColor());

        trait2TextPaint = new Paint();
        trait2TextPaint.setAntiAlias(true);
        trait2TextPaint.setTextAlign(Paint.Align.CENTER);
        trait2TextPaint.setTextSize(dip(15*MULTIPLIER));
        trait2TextPaint.setLetterSpacing(0.1f);
        trait2TextPaint.setStyle(Paint.Style.FILL);
        trait2TextPaint.setColor(ThemeManager.getColor());
        trait2TextPaint.setAlpha(trait2TextUnit);
        trait2TextPaint.setShadowLayer(8, 0,0,ThemeManager.getColor());

        trait3TextPaint = new Paint();
        trait3TextPaint.setAntiAlias(true);
        trait3TextPaint.setTextAlign(Paint.Align.CENTER);
        trait3TextPaint.setTextSize(dip(15*MULTIPLIER));
        trait3TextPaint.setLetterSpacing(0.1f);
        trait3TextPaint.setStyle(Paint.Style.FILL);
        trait3TextPaint.setColor(ThemeManager.getColor());
        trait3TextPaint.setAlpha(trait3TextUnit);
        trait3TextPaint.setShadowLayer(8, 0,0,ThemeManager.getColor());

        trait4TextPaint = new Paint();
        trait4TextPaint.setAntiAlias(true);
        trait4TextPaint.setTextAlign(Paint.Align.CENTER);
        trait4TextPaint.setLetterSpacing(0.1f);
        trait4TextPaint.setTextSize(dip(14*MULTIPLIER));
        trait4TextPaint.setStyle(Paint.Style.FILL);
        trait4TextPaint.setColor(ThemeManager.getColor());
        trait4TextPaint.setAlpha(trait4TextUnit);
        trait4TextPaint.setShadowLayer(8, 0,0,ThemeManager.getColor());

        trait5TextPaint = new Paint();
        trait5TextPaint.setAntiAlias(true);
        trait5TextPaint.setTextAlign(Paint.Align.CENTER);
        trait5TextPaint.setTextSize(dip(15*MULTIPLIER));
        trait5TextPaint.setLetterSpacing(0.1f);
        trait5TextPaint.setStyle(Paint.Style.FILL);
        trait5TextPaint.setColor(ThemeManager.getColor());
        trait5TextPaint.setAlpha(trait5TextUnit);
        trait5TextPaint.setShadowLayer(8, 0,0,ThemeManager.getColor());

        trait2Paint = new Paint();
        trait2Paint.setAntiAlias(true);
        trait2Paint.setStyle(Paint.Style.STROKE);
        trait2Paint.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait2Paint.setColor(ThemeManager.getColor());
        trait2Paint.setStrokeCap(Paint.Cap.ROUND);

        trait3Paint = new Paint();
        trait3Paint.setAntiAlias(true);
        trait3Paint.setStyle(Paint.Style.STROKE);
        trait3Paint.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait3Paint.setColor(ThemeManager.getColor());
        trait3Paint.setStrokeCap(Paint.Cap.ROUND);

        trait4Paint = new Paint();
        trait4Paint.setAntiAlias(true);
        trait4Paint.setStyle(Paint.Style.STROKE);
        trait4Paint.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait4Paint.setColor(ThemeManager.getColor());
        trait4Paint.setStrokeCap(Paint.Cap.ROUND);

        trait5Paint = new Paint();
        trait5Paint.setAntiAlias(true);
        trait5Paint.setStyle(Paint.Style.STROKE);
        trait5Paint.setStrokeWidth(dip(traitValueStrokeWidth* MULTIPLIER));
        trait5Paint.setColor(ThemeManager.getColor());
        trait5Paint.setStrokeCap(Paint.Cap.ROUND);


        trait1Rect = new RectF();
        trait1TextRect = new RectF();
        trait2TextRect = new RectF();
        trait3TextRect = new RectF();
        trait4TextRect = new RectF();
        trait5TextRect = new RectF();
        trait2Rect = new RectF();
        trait3Rect = new RectF();
        trait4Rect = new RectF();
        trait5Rect = new RectF();


        trait1path = new Path();
        trait2path = new Path();
        trait3path = new Path();
        trait4path = new Path();
        trait5path = new Path();

        // Default curve for the fills, replaceable before startTraitN through
        // setTraitAnimationInterpolator.
        traitAnimationInterpolator = new LinearInterpolator();
    }

    /**
     * Computes all geometry the first time layout runs and never again until ResetLayout, so later
     * size changes keep the old centre. Example for a 1080x1200 view: centre (540, 600),
     * ballRadius 216, and a logo square from (432, 492) to (648, 708).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(!layoutCreated) {
            Log.d(TAG, "onLayout: width set = " + getWidth());
            width = getWidth();
            height = getHeight();
            bally = height / 2;
            ballx = width / 2;
            centerx = width/2;
            centery = height/2;

            size = Math.min(width, height);
            ballRadius=0.20*width;
            // The cast binds before the division, so 216.0 becomes 216 and then 108, giving a
            // square of side ballRadius.
            mei_image_dest_rect = new Rect(centerx - (int)ballRadius / 2, centery - (int)ballRadius / 2, centerx + (int)ballRadius / 2, centery + (int)ballRadius / 2);

            // At density 2 and MULTIPLIER 1.12, dip(67.2) = 134.9 px, so ring 1's rect spans the
            // centre ±134.9 px.
            trait1Rect.set(centerx - (dip(60*MULTIPLIER)), centery - (dip(60*MULTIPLIER)), centerx + (dip(60*MULTIPLIER)), centery + dip(60*MULTIPLIER));
            trait1TextRect.set(centerx - (dip(65*MULTIPLIER)), centery - (dip(65*MULTIPLIER)), centerx + (dip(65*MULTIPLIER)), centery + dip(65*MULTIPLIER));

            trait2Rect.set(centerx - (dip(80*MULTIPLIER)), centery - (dip(80*MULTIPLIER)), centerx + (dip(80*MULTIPLIER)), centery + (dip(80*MULTIPLIER)));
            trait2TextRect.set(centerx - (dip(85*MULTIPLIER)), centery - (dip(85*MULTIPLIER)), centerx + (dip(85*MULTIPLIER)), centery + dip(85*MULTIPLIER));

            trait3Rect.set(centerx - (dip(100*MULTIPLIER)), centery - (dip(100*MULTIPLIER)), centerx + (dip(100*MULTIPLIER)), centery + (dip(100*MULTIPLIER)));
            trait3TextRect.set(centerx - (dip(105*MULTIPLIER)), centery - (dip(105*MULTIPLIER)), centerx + (dip(105*MULTIPLIER)), centery + dip(105*MULTIPLIER));

            trait4Rect.set(centerx - (dip(120*MULTIPLIER)), centery - (dip(120*MULTIPLIER)), centerx + (dip(120*MULTIPLIER)), centery + (dip(120*MULTIPLIER)));
            trait4TextRect.set(centerx - (dip(125*MULTIPLIER)), centery - (dip(125*MULTIPLIER)), centerx + (dip(125*MULTIPLIER)), centery + dip(125*MULTIPLIER));

            trait5Rect.set(centerx - (dip(140*MULTIPLIER)), centery - (dip(140*MULTIPLIER)), centerx + (dip(140*MULTIPLIER)), centery + (dip(140*MULTIPLIER)));
            trait5TextRect.set(centerx - (dip(145*MULTIPLIER)), centery - (dip(145*MULTIPLIER)), centerx + (dip(145*MULTIPLIER)), centery + (dip(145*MULTIPLIER)));

            layoutCreated=true;
        }
    }

    /**
     * Recentres the ball on the current view size. getWidth() returns 0 before layout, so a call
     * made earlier puts the ball at the top-left corner.
     */
    public void start(){
        ballx = getWidth()/2;
        bally = getHeight()/2;

        Log.d(TAG, "start: " + getWidth());
        Log.d(TAG, "onDraw: Start");
    }

    public void startBallAnimation(){
        bally = getWidth()/2;

        Log.d(TAG, "start: " + getWidth());
        Log.d(TAG, "onDraw: Start");

        // The animator passes each frame's value to setBallScale. The ball pulses between 100% and
        // 60% of ballRadius forever, once per traitAnimationTime each way.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.60f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setBallScale((Float) animation.getAnimatedValue());
            }
        });
        animator.setDuration(traitAnimationTime);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }


    /**
     * Starts ring 1's two-stage reveal. The title alpha goes from 0 to 255 over 500 ms after a 500
     * ms delay, then the ring fills from 0 to trait1 over traitAnimationTime. With the defaults,
     * the fill begins 1 s after the call and ends at 2 s. A value above 1 sweeps past the 240°
     * track: 1.5 gives 360°.
     */
    public void startTrait1(double trait1){
        showTrait1Text = true;
        // ObjectAnimator finds setTrait1Unit by reflection from the name "trait1Unit", so renaming
        // that setter breaks the animation without any compile error.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "trait1Unit", 0, (float)trait1);
        objectAnimator.setDuration(traitAnimationTime);
        objectAnimator.setInterpolator(traitAnimationInterpolator);

        ObjectAnimator trait1TextAnimator = ObjectAnimator.ofInt(this, "trait1TextUnit", 0, 255);
        trait1TextAnimator.setDuration(500);
        trait1TextAnimator.setStartDelay(500);
        trait1TextAnimator.start();
        // The value arc starts once the title has faded in
        trait1TextAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The show flag is set before the fill starts, so the ring first appears as an
                // empty track with trait1Unit at 0.
                showTrait1 = true;
                objectAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Same two-stage reveal as startTrait1, for ring 2. The local named trait1TextAnimator drives
     * trait2TextUnit.
     */
    public void startTrait2(double trait2){
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "trait2Unit", 0, (float)trait2);
        objectAnimator.setDuration(traitAnimationTime);
        objectAnimator.setInterpolator(traitAnimationInterpolator);

        final ObjectAnimator trait1TextAnimator = ObjectAnimator.ofInt(this, "trait2TextUnit", 0, 255);
        trait1TextAnimator.setDuration(500);
        trait1TextAnimator.setStartDelay(500);
        trait1TextAnimator.start();

        trait1TextAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showTrait2 = true;
                objectAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }
    /**
     * Same two-stage reveal for ring 3, animating trait3TextUnit and then trait3Unit.
     */
    public void startTrait3(double trait3){
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "trait3Unit", 0, (float)trait3);
        objectAnimator.setDuration(traitAnimationTime);
        objectAnimator.setInterpolator(traitAnimationInterpolator);

        final ObjectAnimator trait2TextAnimator = ObjectAnimator.ofInt(this, "trait3TextUnit", 0, 255);
        trait2TextAnimator.setDuration(500);
        trait2TextAnimator.setStartDelay(500);
        trait2TextAnimator.start();

        trait2TextAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showTrait3 = true;
                objectAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


    }
    /**
     * Same two-stage reveal for ring 4, animating trait4TextUnit and then trait4Unit.
     */
    public void startTrait4(double trait4){
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "trait4Unit", 0, (float)trait4);
        objectAnimator.setDuration(traitAnimationTime);
        objectAnimator.setInterpolator(traitAnimationInterpolator);

        final ObjectAnimator trait3TextAnimator = ObjectAnimator.ofInt(this, "trait4TextUnit", 0, 255);
        trait3TextAnimator.setDuration(500);
        trait3TextAnimator.setStartDelay(500);
        trait3TextAnimator.start();

        trait3TextAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showTrait4 = true;
                objectAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Same two-stage reveal for ring 5, the outermost ring, animating trait5TextUnit and then
     * trait5Unit.
     */
    public void startTrait5(double trait5){
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "trait5Unit", 0, (float)trait5);
        objectAnimator.setDuration(traitAnimationTime);
        objectAnimator.setInterpolator(traitAnimationInterpolator);

        final ObjectAnimator trait4TextAnimator = ObjectAnimator.ofInt(this, "trait5TextUnit", 0, 255);
        trait4TextAnimator.setDuration(500);
        trait4TextAnimator.setStartDelay(500);
        trait4TextAnimator.start();

        trait4TextAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showTrait5 = true;
                objectAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * The draw order sets the stacking: ball first, then each visible ring with its bubble, then
     * all five titles on top. Titles are drawn on every frame whatever the show flags say; only
     * their alpha of 0 before the fade keeps them hidden.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBall(canvas);

        // Each arc starts at 180° (left) and sweeps -180°, counter-clockwise through 270° (top) to
        // 0° (right). Title text therefore reads left to right over the top of its ring.
        trait1path.addArc(trait1TextRect, 180, -180);
        trait2path.addArc(trait2TextRect, 180, -180);
        trait3path.addArc(trait3TextRect, 180, -180);
        trait4path.addArc(trait4TextRect, 180, -180);
        trait5path.addArc(trait5TextRect, 180, -180);

        if(showTrait1) {
            drawTrait1(canvas);

            // End point of the filled arc, where the percentage bubble is drawn
            double x = centerx + (double)dip(60*MULTIPLIER) * Math.cos(Math.toRadians(trait1Unit * 240 + 150));
            double y = centery + (double)dip(60*MULTIPLIER) * Math.sin(Math.toRadians(trait1Unit * 240 + 150));

            canvas.drawCircle((float) x, (float) y, dip(12 * MULTIPLIER), traitEndCirclePaint);
            // The cast truncates, so 0.738 shows as 73%. The baseline is pushed down by
            // dip(4*MULTIPLIER) so the digits sit near the middle of the bubble.
            canvas.drawText(((int) (trait1Unit * 100)) + "%", (float) x, (float) y + dip(4 * MULTIPLIER), traitEndCircleTextPaint);

        }

        if(showTrait2) {
            drawTrait2(canvas);
            // Same calculation at ring 2's radius. Every ring's bubble shares the same radius and
            // paints.
            double x = centerx + (double)dip(80*MULTIPLIER) * Math.cos(Math.toRadians(trait2Unit * 240 + 150));
            double y = centery + (double)dip(80*MULTIPLIER) * Math.sin(Math.toRadians(trait2Unit * 240 + 150));

            canvas.drawCircle((float)x, (float)y, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText(((int)(trait2Unit*100)) + "%", (float)x, (float)y + dip(4*MULTIPLIER), traitEndCircleTextPaint);
        }

        if(showTrait3) {
            drawTrait3(canvas);
            double x = centerx + (double)dip(100*MULTIPLIER) * Math.cos(Math.toRadians(trait3Unit * 240 + 150));
            double y = centery + (double)dip(100*MULTIPLIER) * Math.sin(Math.toRadians(trait3Unit * 240 + 150));

            canvas.drawCircle((float)x, (float)y, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText(((int)(trait3Unit*100)) + "%", (float)x, (float)y + dip(4*MULTIPLIER), traitEndCircleTextPaint);
        }

        if(showTrait4) {
            drawTrait4(canvas);
            double x = centerx + (double)dip(120*MULTIPLIER) * Math.cos(Math.toRadians(trait4Unit * 240 + 150));
            double y = centery + (double)dip(120*MULTIPLIER) * Math.sin(Math.toRadians(trait4Unit * 240 + 150));

            canvas.drawCircle((float)x, (float)y, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText(((int)(trait4Unit*100)) + "%", (float)x, (float)y + dip(4*MULTIPLIER), traitEndCircleTextPaint);
        }

        if(showTrait5) {
            drawTrait5(canvas);
            double x = centerx + (double)dip(140*MULTIPLIER) * Math.cos(Math.toRadians(trait5Unit * 240 + 150));
            double y = centery + (double)dip(140*MULTIPLIER) * Math.sin(Math.toRadians(trait5Unit * 240 + 150));

            canvas.drawCircle((float)x, (float)y, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText(((int)(trait5Unit*100)) + "%", (float)x, (float)y + dip(4*MULTIPLIER), traitEndCircleTextPaint);
        }

        // The alpha is reapplied on each draw from the animated field, because the TextUnit
        // setters only store the int.
        trait1TextPaint.setAlpha(trait1TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.openness_title), trait1path, 0, 0, trait1TextPaint);

        trait2TextPaint.setAlpha(trait2TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.emotional_title), trait2path, 0, 0, trait2TextPaint);

        trait3TextPaint.setAlpha(trait3TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.extraversion_title), trait3path, 0, 0, trait3TextPaint);

        trait4TextPaint.setAlpha(trait4TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.agreeableness_title), trait4path, 0, 0, trait4TextPaint);


        trait5TextPaint.setAlpha(trait5TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.conscientiousness_title), trait5path, 0, 0, trait5TextPaint);
    }

    /**
     * Changes the static MULTIPLIER for every instance. onDraw's bubble positions and
     * onTouchEvent's bands read it live, and onLayout reads it after ResetLayout. Stroke widths
     * and text sizes set in the constructor keep the value they were built with.
     */
    public void setMultiplier(float multiplier){
        MULTIPLIER = multiplier;
    }

    /**
     * A new RadialGradient is built on each draw because its centre and radius follow ballx, bally
     * and ballScale. The theme colour holds to 20% of the radius and fades to the background
     * colour by 90%. The gradient reaches 10 px beyond the circle, which also keeps its radius
     * above zero while ballScale is 0. Example: ballRadius 216 at ballScale 0.6 draws a 129.6 px
     * circle with a 139.6 px gradient.
     */
    private void drawBall(Canvas canvas) {
        ball.setShader(new RadialGradient(ballx, bally, (float)(ballRadius * ballScale)+10, new int[]{ThemeManager.getColor(), ThemeManager.getColor(), ThemeManager.getBackgroundColor(), ThemeManager.getBackgroundColor()}, new float[]{0f, 0.2f, 0.9f, 1f}, Shader.TileMode.REPEAT));
        canvas.drawCircle(ballx, bally, (float)(ballRadius * ballScale), ball);

        // Initials take precedence over a contact image, which takes precedence over the logo. All
        // three go into the fixed square from onLayout, so the picture does not pulse with the
        // ball.
        if(isContactInitials){
            // getTextBounds measures from the baseline, so subtracting the bounds' centre Y puts
            // the glyphs' middle on the square's centre. Bounds from -40 to 0 give a centre Y of
            // -20, so the baseline lands 20 px below centre. Horizontal centring comes from the
            // paint's CENTER alignment.
            canvas.drawText(contact_initials, mei_image_dest_rect.centerX(), mei_image_dest_rect.centerY() - contact_initials_bounds.centerY(), contactInitialsPaint);
        } else {
            if (isContactImage) {
                canvas.drawBitmap(contact_image, contact_image_src_rect, mei_image_dest_rect, null);
            } else {
                canvas.drawBitmap(mei_image, mei_image_src_rect, mei_image_dest_rect, null);
            }
        }
     }

    /**
     * The arcs start at 150° and sweep clockwise, leaving a 120° gap at the bottom. useCenter is
     * false, so only the stroke is drawn. A unit of 0.25 sweeps 60° and ends at 210°.
     */
    private void drawTrait1(Canvas canvas){
        // full 240 degree track
        canvas.drawArc(trait1Rect, 150, 240, false, traitValueUnfilled);
        // filled part of the track
        canvas.drawArc(trait1Rect, 150, (trait1Unit*240), false, trait1Paint);
        // blurred glow over the filled part
        canvas.drawArc(trait1Rect, 150, (trait1Unit*240), false, trait1Shade);
    }

    /**
     * Same three layers as ring 1, using ring 2's rect and paints.
     */
    private void drawTrait2(Canvas canvas){
        canvas.drawArc(trait2Rect, 150, 240, false, traitValueUnfilled);
        canvas.drawArc(trait2Rect, 150, (trait2Unit*240), false, trait2Paint);
        canvas.drawArc(trait2Rect, 150, (trait2Unit*240), false, trait2Shade);
    }


    private void drawTrait3(Canvas canvas){
        canvas.drawArc(trait3Rect, 150, 240, false, traitValueUnfilled);
        canvas.drawArc(trait3Rect, 150, (trait3Unit*240), false, trait3Paint);
        canvas.drawArc(trait3Rect, 150, (trait3Unit*240), false, trait3Shade);
    }

    private void drawTrait4(Canvas canvas){
        canvas.drawArc(trait4Rect, 150, 240, false, traitValueUnfilled);
        canvas.drawArc(trait4Rect, 150, (trait4Unit*240), false, trait4Paint);
        canvas.drawArc(trait4Rect, 150, (trait4Unit*240), false, trait4Shade);
    }

    /**
     * Same three layers for the outermost ring, drawn last so it overlaps any glow spreading from
     * ring 4.
     */
    private void drawTrait5(Canvas canvas){
        canvas.drawArc(trait5Rect, 150, 240, false, traitValueUnfilled);
        canvas.drawArc(trait5Rect, 150, (trait5Unit*240), false, trait5Paint);
        canvas.drawArc(trait5Rect, 150, (trait5Unit*240), false, trait5Shade);
    }


    public int getBallUnit() {
        return ballUnit;
    }

    public void setBallUnit(int ballUnit) {
        this.ballUnit = ballUnit;
    }

    /**
     * Reached only through the pulse animator in startBallAnimation. It redraws on every animation
     * frame.
     */
    private void setBallScale(float ballScale) {
        this.ballScale = ballScale;
        invalidate();
    }

    /**
     * Converts dp to px by multiplying by the density and adding 0.5. The result stays a float, so
     * it is offset by half a pixel rather than rounded: at density 3, dip(12) = 36.5.
     */
    private float dip(float dipValue){
        return dipValue* scale + 0.5f;
    }

    /**
     * The trait Unit setters are the targets ObjectAnimator calls by name from startTraitN, and
     * each one invalidates so the new sweep appears on the next frame. A direct call also works,
     * but the ring stays hidden until its show flag is set.
     */
    public void setTrait1Unit(float trait1Unit) {
        this.trait1Unit = trait1Unit;
        invalidate();
    }

    public void setTrait2Unit(float trait2Unit) {
        this.trait2Unit = trait2Unit;
        invalidate();
    }

    public void setTrait3Unit(float trait3Unit) {
        this.trait3Unit = trait3Unit;
        invalidate();
    }

    public void setTrait4Unit(float trait4Unit) {
        this.trait4Unit = trait4Unit;
        invalidate();
    }

    public void setTrait5Unit(float trait5Unit) {
        this.trait5Unit = trait5Unit;
        invalidate();
    }

    /**
     * Called by the title fade animators with values from 0 to 255; the alpha is applied to the
     * paint in onDraw, not here.
     */
    public void setTrait1TextUnit(int trait1TextUnit) {
        this.trait1TextUnit = trait1TextUnit;
        invalidate();
    }

    public void setTrait2TextUnit(int trait2TextUnit) {
        this.trait2TextUnit = trait2TextUnit;
        invalidate();
    }

    public void setTrait3TextUnit(int trait3TextUnit) {
        this.trait3TextUnit = trait3TextUnit;
        invalidate();
    }

    public void setTrait4TextUnit(int trait4TextUnit) {
        this.trait4TextUnit = trait4TextUnit;
        invalidate();
    }

    public void setTrait5TextUnit(int trait5TextUnit) {
        this.trait5TextUnit = trait5TextUnit;
        invalidate();
    }

    /**
     * Moves only the ball horizontally; the rings, bubbles and touch bands stay at centerx.
     */
    public void setBallx(int ballx) {
        this.ballx = ballx;
        invalidate();
    }


    /**
     * Read when startTraitN or startBallAnimation builds its animator, so call this before them.
     */
    public void setTraitAnimationTime(int traitAnimationTime) {
        this.traitAnimationTime = traitAnimationTime;
    }

    /**
     * Affects only the fill animators created afterwards. The title fades and the ball pulse keep
     * their own timing.
     */
    public void setTraitAnimationInterpolator(Interpolator traitAnimationInterpolator) {
        this.traitAnimationInterpolator = traitAnimationInterpolator;
    }

    /**
     * Only ACTION_DOWN is tested. Each ring's band is its radius ± dip(traitValueStrokeWidth), and
     * bands ignore angle, so a tap in a ring's bottom gap also counts. setListener must be called
     * before any tap lands in a band. The event then goes to View.onTouchEvent, and its result is
     * returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            Log.d(TAG, "onTouchEvent: Touch coordinates : " +
                    motionEvent.getX() + "x" + motionEvent.getY()  + " d from c=" + distanceFromCenter(motionEvent.getX(), motionEvent.getY()) + " c=" + width/2);

            // A touch hits a trait when its distance from the center lies within the arc's stroke band
            if(distanceFromCenter(motionEvent.getX(), motionEvent.getY())> (dip(60*MULTIPLIER) - dip(traitValueStrokeWidth)/(1f)) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < (dip(60*MULTIPLIER) + dip(traitValueStrokeWidth)/(1f))){
                Log.d(TAG, "onTouchEvent: Touch in trait1!");
                myEventListener.onTrait1Touched();
            }

            if(distanceFromCenter(motionEvent.getX(), motionEvent.getY())> (dip(80*MULTIPLIER) - dip(traitValueStrokeWidth)/(1f)) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < (dip(80*MULTIPLIER) + dip(traitValueStrokeWidth)/(1f))){
                Log.d(TAG, "onTouchEvent: Touch in trait2!");
                myEventListener.onTrait2Touched();
            }

            if(distanceFromCenter(motionEvent.getX(), motionEvent.getY())> (dip(100*MULTIPLIER) - dip(traitValueStrokeWidth)/(1f)) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < (dip(100*MULTIPLIER) + dip(traitValueStrokeWidth)/(1f))){
                Log.d(TAG, "onTouchEvent: Touch in trait3!");
                myEventListener.onTrait3Touched();
            }

            if(distanceFromCenter(motionEvent.getX(), motionEvent.getY())> (dip(120*MULTIPLIER) - dip(traitValueStrokeWidth)/(1f)) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < (dip(120*MULTIPLIER) + dip(traitValueStrokeWidth)/(1f))){
                Log.d(TAG, "onTouchEvent: Touch in trait4!");
                myEventListener.onTrait4Touched();
            }

            if(distanceFromCenter(motionEvent.getX(), motionEvent.getY())> (dip(140*MULTIPLIER) - dip(traitValueStrokeWidth)/(1f)) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < (dip(140*MULTIPLIER) + dip(traitValueStrokeWidth)/(1f))){
                Log.d(TAG, "onTouchEvent: Touch in trait5!");
                myEventListener.onTrait5Touched();
            }
        }

        return super.onTouchEvent(motionEvent);
    }

    /**
     * Euclidean distance from the ring centre (centerx, centery), not from the ball position.
     */
    private double distanceFromCenter(float x,float y){
        return Math.sqrt(Math.pow(x-centerx, 2) + Math.pow(y - centery, 2));
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void setListener(MyEventListener ourListener){
        this.myEventListener = ourListener;
    }


    /**
     * Applies only to the five title paints; the bubble percentages and initials keep their font.
     * This method does not invalidate, so the font shows at the next redraw.
     */
    public void setTypeface(Typeface tf){
        trait1TextPaint.setTypeface(tf);
        trait2TextPaint.setTypeface(tf);
        trait3TextPaint.setTypeface(tf);
        trait4TextPaint.setTypeface(tf);
        trait5TextPaint.setTypeface(tf);
    }

    /**
     * Stores a circle-clipped copy of the image for drawBall to draw into the logo square, with
     * the source rect taken from that copy. The image is shown only while no initials have been
     * set.
     */
    public void setContactImage(Bitmap image){
        contact_image = GetBitmapClippedCircle(image);
        contact_image_src_rect = new Rect(0, 0, contact_image.getWidth() - 1, contact_image.getHeight() - 1);
        isContactImage = true;
        invalidate();
    }

    /**
     * The bounds are measured here with contactInitialsPaint, so they match the size used to draw.
     * initials must be non-null because its length is read.
     */
    public void setContactInitials(String initials){
        contact_initials = initials;
        contactInitialsPaint.getTextBounds(initials, 0, initials.length(), contact_initials_bounds);
        isContactInitials = true;
        invalidate();
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as the input, keeping only a centred circle
     * whose radius is the smaller half-side, found by integer division. A 300x200 input gives
     * centre (150, 100) and radius 100, which trims 50 px strips on the left and right. The input
     * is drawn at 0,0 unscaled and is left unchanged.
     */
    public static Bitmap GetBitmapClippedCircle(Bitmap bitmap) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Path path = new Path();
        path.addCircle((float) (width / 2)
                        , (float) (height / 2)
                , (float) Math.min(width / 2, (height / 2))
                , Path.Direction.CCW);

        final Canvas canvas = new Canvas(outputBitmap);
        // Clipping before drawing is what limits the copy to the circle. A new bitmap starts fully
        // transparent, so everything outside the circle stays clear.
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }

    /**
     * Makes the next onLayout recompute the centre, the ball radius and every ring rect. It does
     * not request a layout itself, so it takes effect only at the next layout pass.
     */
    public void ResetLayout(){
        layoutCreated = false;
    }
}
