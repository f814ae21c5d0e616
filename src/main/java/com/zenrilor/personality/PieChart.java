/*
 * Draws five concentric arc rings inside the square that fills the top-left of the view, each
 * swept counterclockwise from the 9 o'clock point by a degree value given through a setter. It
 * also draws a gradient-shaded ball on a horizontal bar left of the centre, and a label that runs
 * along the lower half of each ring. The constructor builds every Paint once and picks the size
 * factor MULTIPLIER from the screen's dp width. onLayout then fixes the ring bounds from the
 * smaller side of the view, and each setter stores a value and calls invalidate so that onDraw
 * repaints from those fields. A touch-down is matched to a ring only by its distance from the
 * centre.
 */
package com.zenrilor.personality;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zenrilor.R;

public class PieChart extends View {
    /**
     * Static, so it is shared by every instance; the constructor only ever raises it to 1.19 and
     * never sets it back, so once a view is built on a screen at least 500 dp wide, every later
     * instance keeps the larger factor.
     */
    static float MULTIPLIER = 1.12f;
    /**
     * Set in onLayout to 20% of width, in pixels; it stays 0 until then.
     */
    private double ballRadius;
    /**
     * Side of the square the chart is drawn in, the smaller of the view's width and height; while
     * it is 0, onLayout recomputes all geometry.
     */
    int width;
    /**
     * Sweep of each ring in degrees; 360 closes the ring, and onDraw maps the range 135 to 360
     * onto 0 to 100 percent.
     */
    private float trait1Unit = 0.0f;
    private float trait2Unit = 0.0f;
    private float trait3Unit = 0.0f;
    private float trait4Unit = 0.0f;
    private float trait5Unit = 0.0f;
    /**
     * Alpha from 0 to 255 for each ring's label; because it starts at 0, labels stay invisible
     * until the matching setter raises it.
     */
    private int trait1TextUnit = 0;
    private int trait2TextUnit = 0;
    private int trait3TextUnit = 0;
    private int trait4TextUnit = 0;
    private int trait5TextUnit = 0;
    /**
     * Each flag gates the end circle and percentage drawn at the tip of one ring.
     */
    private boolean showTrait1 = false;
    private boolean showTrait2 = false;
    private boolean showTrait3 = false;
    private boolean showTrait4 = false;
    private boolean showTrait5 = false;
    /**
     * Ring thickness in dp, converted through dip() wherever it is used, including the touch
     * bands.
     */
    float traitStrokeWidth = 14.0f;
    private int ballUnit = 0;
    /**
     * Each whole unit shrinks the ball's radius by 20 dp; see drawBall.
     */
    private float ballScale = 0.0f;
    /**
     * Ball centre in pixels; bally stays on the chart's horizontal centre line.
     */
    private int ballx = 0;
    private int bally = 0;
    private int traitAnimationTime = 1000;
    Context context;
    /**
     * Display density, the pixels per dp that dip() multiplies by.
     */
    float scale;
    float dip;
    /**
     * All Paints are set up once in the constructor and reused on every draw, so onDraw allocates
     * no Paint objects.
     */
    private final Paint ball;
    private final Paint traitEndCirclePaint;
    private final Paint traitEndCircleTextPaint;
    private final Paint linePaint;
    private final Paint trait1Shade;
    private final Paint trait2Shade;
    private final Paint trait3Shade;
    private final Paint trait4Shade;
    private final Paint trait5Shade;
    private final Paint trait1Paint;
    private final Paint trait1TextPaint;
    private final Paint trait2TextPaint;
    private final Paint trait3TextPaint;
    private final Paint trait4TextPaint;
    private final Paint trait5TextPaint;
    private final Paint trait2Paint;
    private final Paint trait3Paint;
    private final Paint trait4Paint;
    private final Paint trait5Paint;
    /**
     * Square bounds centred on the chart: arcs use radii of 60, 80, 100, 120 and 140 dp times
     * MULTIPLIER, and each text rect is 5 dp times MULTIPLIER wider so that labels sit just
     * outside their ring.
     */
    private RectF trait1Rect;
    private RectF trait1TextRect;
    private RectF trait2TextRect;
    private RectF trait3TextRect;
    private RectF trait4TextRect;
    private RectF trait5TextRect;
    private RectF trait2Rect;
    private RectF trait3Rect;
    private RectF trait4Rect;
    private RectF trait5Rect;
    /**
     * Paths that each label's text follows; onDraw fills them from the text rects.
     */
    private Path trait1path;
    private Path trait2path;
    private Path trait3path;
    private Path trait4path;
    private Path trait5path;
    private Interpolator traitAnimationInterpolator;

    public PieChart(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Same value as density below; dip() reads it through the scale field.
        scale = context.getResources().getDisplayMetrics().density;

        int height = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        // Converts the screen width to dp, for example 1600 px at density 2 gives 800 dp, which
        // takes the 1.19 branch, while 1080 px at density 2.625 gives about 411 dp and keeps 1.12.
        float widthDp = ((float) displayMetrics.widthPixels) / density;
        // This must run before the Paints below, since their stroke widths and text sizes read
        // MULTIPLIER only once, here.
        if (widthDp >= 500.0f) {
            MULTIPLIER = 1.19f;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("PieChart: ");
        sb.append(displayMetrics.densityDpi);
        sb.append("  --  ");
        sb.append(displayMetrics.widthPixels);
        Log.d("chartdebug", sb.toString());
        StringBuilder sb2 = new StringBuilder();
        sb2.append("PieChart: ");
        sb2.append(widthDp);
        Log.d("chartdebug", sb2.toString());
        dip = scale;
        ball = new Paint();
        ball.setAntiAlias(true);
        ball.setStyle(Style.FILL);
        // -1 is opaque white as an ARGB int; -16777216 further down is opaque black.
        ball.setColor(-1);
        traitEndCirclePaint = new Paint();
        traitEndCirclePaint.setAntiAlias(true);
        traitEndCirclePaint.setStyle(Style.FILL);
        traitEndCirclePaint.setColor(-1);
        traitEndCircleTextPaint = new Paint();
        traitEndCircleTextPaint.setAntiAlias(true);
        traitEndCircleTextPaint.setStyle(Style.FILL);
        traitEndCircleTextPaint.setTextAlign(Align.CENTER);
        traitEndCircleTextPaint.setTextSize(dip(12.0f));
        traitEndCircleTextPaint.setColor(-16777216);
        // Used only for the filled bar in drawBall, so its stroke width has no effect on that
        // rectangle.
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Style.FILL);
        linePaint.setStrokeWidth(dip(traitStrokeWidth));
        linePaint.setColor(-1);
        // Each ring is drawn twice, first with its solid stroke and then with this blurred stroke
        // of the same colour, so the blur spreads a glow around the solid band.
        trait1Shade = new Paint();
        trait1Shade.setAntiAlias(true);
        trait1Shade.setStyle(Style.STROKE);
        trait1Shade.setStrokeWidth(dip(traitStrokeWidth * MULTIPLIER));
        trait1Shade.setColor(-1);
        trait1Shade.setMaskFilter(new BlurMaskFilter(15.0f, Blur.NORMAL));
        trait2Shade = new Paint();
        trait2Shade.setAntiAlias(true);
        trait2Shade.setStyle(Style.STROKE);
        trait2Shade.setStrokeWidth(dip(traitStrokeWidth * MULTIPLIER));
        trait2Shade.setColor(-1);
        trait2Shade.setMaskFilter(new BlurMaskFilter(15.0f, Blur.NORMAL));
        trait3Shade = new Paint();
        trait3Shade.setAntiAlias(true);
        trait3Shade.setStyle(Style.STROKE);
        trait3Shade.setStrokeWidth(dip(traitStrokeWidth * MULTIPLIER));
        trait3Shade.setColor(-1);
        trait3Shade.setMaskFilter(new BlurMaskFilter(15.0f, Blur.NORMAL));
        trait4Shade = new Paint();
        trait4Shade.setAntiAlias(true);
        trait4Shade.setStyle(Style.STROKE);
        trait4Shade.setStrokeWidth(dip(traitStrokeWidth * MULTIPLIER));
        trait4Shade.setColor(-1);
        trait4Shade.setMaskFilter(new BlurMaskFilter(15.0f, Blur.NORMAL));
        trait5Shade = new Paint();
        trait5Shade.setAntiAlias(true);
        trait5Shade.setStyle(Style.STROKE);
        trait5Shade.setStrokeWidth(dip(traitStrokeWidth * MULTIPLIER));
        trait5Shade.setColor(-1);
        // Unlike the other four shades, this blur radius is given in dp and then converted, so it
        // scales with density.
        trait5Shade.setMaskFilter(new BlurMaskFilter(dip(8.0f), Blur.NORMAL));
        trait1Paint = new Paint();
        trait1Paint.setAntiAlias(true);
        trait1Paint.setStyle(Style.STROKE);
        // Only ring 1's solid stroke is widened by MULTIPLIER; rings 2 to 5 use the plain
        // traitStrokeWidth.
        trait1Paint.setStrokeWidth(dip(traitStrokeWidth * MULTIPLIER));
        trait1Paint.setColor(-1);
        trait1TextPaint = new Paint();
        trait1TextPaint.setAntiAlias(true);
        trait1TextPaint.setTextAlign(Align.CENTER);
        trait1TextPaint.setTextSize(dip(15.0f * MULTIPLIER));
        trait1TextPaint.setLetterSpacing(0.1f);
        trait1TextPaint.setStyle(Style.FILL);
        trait1TextPaint.setColor(-16777216);
        // The alpha starts at 0 from the field; onDraw sets it again before every label is drawn.
        trait1TextPaint.setAlpha(trait1TextUnit);
        trait2TextPaint = new Paint();
        trait2TextPaint.setAntiAlias(true);
        trait2TextPaint.setTextAlign(Align.CENTER);
        trait2TextPaint.setTextSize(dip(15.0f * MULTIPLIER));
        trait2TextPaint.setLetterSpacing(0.1f);
        trait2TextPaint.setStyle(Style.FILL);
        trait2TextPaint.setColor(-16777216);
        trait2TextPaint.setAlpha(trait2TextUnit);
        trait3TextPaint = new Paint();
        trait3TextPaint.setAntiAlias(true);
        trait3TextPaint.setTextAlign(Align.CENTER);
        trait3TextPaint.setTextSize(dip(15.0f * MULTIPLIER));
        trait3TextPaint.setLetterSpacing(0.1f);
        trait3TextPaint.setStyle(Style.FILL);
        trait3TextPaint.setColor(-16777216);
        trait3TextPaint.setAlpha(trait3TextUnit);
        trait4TextPaint = new Paint();
        trait4TextPaint.setAntiAlias(true);
        trait4TextPaint.setTextAlign(Align.CENTER);
        trait4TextPaint.setLetterSpacing(0.1f);
        // Ring 4's label is 14 dp times MULTIPLIER, one dp smaller than the other labels.
        trait4TextPaint.setTextSize(dip(14.0f * MULTIPLIER));
        trait4TextPaint.setStyle(Style.FILL);
        trait4TextPaint.setColor(-16777216);
        trait4TextPaint.setAlpha(trait4TextUnit);
        trait5TextPaint = new Paint();
        trait5TextPaint.setAntiAlias(true);
        trait5TextPaint.setTextAlign(Align.CENTER);
        trait5TextPaint.setTextSize(dip(15.0f * MULTIPLIER));
        trait5TextPaint.setLetterSpacing(0.1f);
        trait5TextPaint.setStyle(Style.FILL);
        trait5TextPaint.setColor(-16777216);
        trait5TextPaint.setAlpha(trait5TextUnit);
        trait2Paint = new Paint();
        trait2Paint.setAntiAlias(true);
        trait2Paint.setStyle(Style.STROKE);
        trait2Paint.setStrokeWidth(dip(traitStrokeWidth));
        trait2Paint.setColor(-1);
        trait3Paint = new Paint();
        trait3Paint.setAntiAlias(true);
        trait3Paint.setStyle(Style.STROKE);
        trait3Paint.setStrokeWidth(dip(traitStrokeWidth));
        trait3Paint.setColor(-1);
        trait4Paint = new Paint();
        trait4Paint.setAntiAlias(true);
        trait4Paint.setStyle(Style.STROKE);
        trait4Paint.setStrokeWidth(dip(traitStrokeWidth));
        trait4Paint.setColor(-1);
        trait5Paint = new Paint();
        trait5Paint.setAntiAlias(true);
        trait5Paint.setStyle(Style.STROKE);
        trait5Paint.setStrokeWidth(dip(traitStrokeWidth));
        trait5Paint.setColor(-1);
        // These rects stay empty until onLayout sets them, so anything drawn before the first
        // layout has zero size.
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
        traitAnimationInterpolator = new LinearInterpolator();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The geometry is computed only while width is still 0, so a later resize or rotation of
        // the same view does not move the rings.
        if (this.width == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("onLayout: width set = ");
            sb.append(getWidth());
            Log.d("chartdebug", sb.toString());
            // Takes the smaller side so that the outer ring's square fits, and centres the chart
            // at (width/2, width/2), which puts it at the top or left of a view that is not
            // square.
            if (getWidth() > getHeight()) {
                this.width = getHeight();
            } else {
                this.width = getWidth();
            }
            // Integer division: an odd width of 1001 gives a centre of 500.
            int center = this.width / 2;
            this.bally = center;
            // Example with width 1000: bally 500, ballx 120, ballRadius 200.0.
            this.ballx = (int) (((double) this.width) * 0.12d);
            this.ballRadius = ((double) this.width) * 0.2d;
            // With width 1000, density 2 and MULTIPLIER 1.12, dip(67.2) is 134.9, so trait1Rect
            // spans from 365.1 to 634.9 on both axes.
            this.trait1Rect.set((float) (center - dip(60.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(60.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(60.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(60.0f * MULTIPLIER)));
            this.trait1TextRect.set((float) ((this.width / 2) - dip(65.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(65.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(65.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(65.0f * MULTIPLIER)));
            this.trait2Rect.set((float) ((this.width / 2) - dip(MULTIPLIER * 80.0f)), (float) ((this.width / 2) - dip(MULTIPLIER * 80.0f)), (float) ((this.width / 2) + dip(MULTIPLIER * 80.0f)), (float) ((this.width / 2) + dip(MULTIPLIER * 80.0f)));
            this.trait2TextRect.set((float) ((this.width / 2) - dip(85.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(85.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(85.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(85.0f * MULTIPLIER)));
            this.trait3Rect.set((float) ((this.width / 2) - dip(100.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(100.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(100.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(100.0f * MULTIPLIER)));
            this.trait3TextRect.set((float) ((this.width / 2) - dip(105.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(105.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(105.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(105.0f * MULTIPLIER)));
            this.trait4Rect.set((float) ((this.width / 2) - dip(120.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(120.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(120.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(120.0f * MULTIPLIER)));
            this.trait4TextRect.set((float) ((this.width / 2) - dip(125.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(125.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(125.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(125.0f * MULTIPLIER)));
            this.trait5Rect.set((float) ((this.width / 2) - dip(140.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(140.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(140.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(140.0f * MULTIPLIER)));
            this.trait5TextRect.set((float) ((this.width / 2) - dip(145.0f * MULTIPLIER)), (float) ((this.width / 2) - dip(145.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(145.0f * MULTIPLIER)), (float) ((this.width / 2) + dip(145.0f * MULTIPLIER)));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ball and bar are painted first, so the rings, end circles and labels all draw over
        // them.
        drawBall(canvas);
        drawTrait1(canvas);
        drawTrait2(canvas);
        drawTrait3(canvas);
        drawTrait4(canvas);
        drawTrait5(canvas);
        // A start of 180 with a sweep of -180 traces the lower semicircle, from 9 o'clock through
        // 6 to 3, so each label reads left to right along the bottom of its ring.
        this.trait1path.addArc(this.trait1TextRect, 180.0f, -180.0f);
        this.trait2path.addArc(this.trait2TextRect, 180.0f, -180.0f);
        this.trait3path.addArc(this.trait3TextRect, 180.0f, -180.0f);
        this.trait4path.addArc(this.trait4TextRect, 180.0f, -180.0f);
        this.trait5path.addArc(this.trait5TextRect, 180.0f, -180.0f);
        // The end of each arc gets a circle with the share of the sweep beyond 135 degrees, in percent
        if (this.showTrait1) {
            // The tip of the arc lies at Android angle 180 minus the sweep, measured clockwise
            // from 3 o'clock with y pointing down; with trait1Unit 270 the angle is -90, so cos is
            // 0 and sin is -1, which puts the circle straight above the centre at the top of the
            // ring.
            double cos = Math.cos(Math.toRadians((double) (180.0f - this.trait1Unit))) * ((double) dip(MULTIPLIER * 60.0f)) + ((double) (this.width / 2));
            double sin = Math.sin(Math.toRadians((double) (180.0f - this.trait1Unit))) * ((double) dip(MULTIPLIER * 60.0f)) + ((double) (this.width / 2));
            canvas.drawCircle((float) cos, (float) sin, dip(12.0f * MULTIPLIER), this.traitEndCirclePaint);
            // With trait1Unit 300: (300 - 135) * 100 / 225 = 73.3, truncated to 73%; a sweep below
            // 135 gives a negative value that Math.max clamps to 0%. The y offset of 4 dp lowers
            // the baseline so the digits sit near the middle of the circle.
            canvas.drawText(Math.max((int) (((this.trait1Unit - 135.0f) * 100.0f) / 225.0f), 0) + "%", (float) cos, ((float) sin) + dip(4.0f * MULTIPLIER), this.traitEndCircleTextPaint);
        }
        if (this.showTrait2) {
            double cos2 = Math.cos(Math.toRadians((double) (180.0f - this.trait2Unit))) * ((double) dip(MULTIPLIER * 80.0f)) + ((double) (this.width / 2));
            double sin2 = Math.sin(Math.toRadians((double) (180.0f - this.trait2Unit))) * ((double) dip(MULTIPLIER * 80.0f)) + ((double) (this.width / 2));
            canvas.drawCircle((float) cos2, (float) sin2, dip(MULTIPLIER * 12.0f), this.traitEndCirclePaint);
            canvas.drawText(Math.max((int) (((this.trait2Unit - 135.0f) * 100.0f) / 225.0f), 0) + "%", (float) cos2, ((float) sin2) + dip(4.0f * MULTIPLIER), this.traitEndCircleTextPaint);
        }
        if (this.showTrait3) {
            double cos3 = Math.cos(Math.toRadians((double) (180.0f - this.trait3Unit))) * ((double) dip(MULTIPLIER * 100.0f)) + ((double) (this.width / 2));
            double sin3 = Math.sin(Math.toRadians((double) (180.0f - this.trait3Unit))) * ((double) dip(MULTIPLIER * 100.0f)) + ((double) (this.width / 2));
            canvas.drawCircle((float) cos3, (float) sin3, dip(MULTIPLIER * 12.0f), this.traitEndCirclePaint);
            canvas.drawText(Math.max((int) (((this.trait3Unit - 135.0f) * 100.0f) / 225.0f), 0) + "%", (float) cos3, ((float) sin3) + dip(4.0f * MULTIPLIER), this.traitEndCircleTextPaint);
        }
        if (this.showTrait4) {
            double cos4 = Math.cos(Math.toRadians((double) (180.0f - this.trait4Unit))) * ((double) dip(MULTIPLIER * 120.0f)) + ((double) (this.width / 2));
            double sin4 = Math.sin(Math.toRadians((double) (180.0f - this.trait4Unit))) * ((double) dip(MULTIPLIER * 120.0f)) + ((double) (this.width / 2));
            // Rings 4 and 5 use a 12 dp end circle without MULTIPLIER, so on either factor these
            // circles are smaller than those of rings 1 to 3.
            canvas.drawCircle((float) cos4, (float) sin4, dip(12.0f), this.traitEndCirclePaint);
            canvas.drawText(Math.max((int) (((this.trait4Unit - 135.0f) * 100.0f) / 225.0f), 0) + "%", (float) cos4, ((float) sin4) + dip(4.0f * MULTIPLIER), this.traitEndCircleTextPaint);
        }
        if (this.showTrait5) {
            double cos5 = Math.cos(Math.toRadians((double) (180.0f - this.trait5Unit))) * ((double) dip(MULTIPLIER * 140.0f)) + ((double) (this.width / 2));
            double sin5 = Math.sin(Math.toRadians((double) (180.0f - this.trait5Unit))) * ((double) dip(MULTIPLIER * 140.0f)) + ((double) (this.width / 2));
            canvas.drawCircle((float) cos5, (float) sin5, dip(12.0f), this.traitEndCirclePaint);
            canvas.drawText(Math.max((int) (((this.trait5Unit - 135.0f) * 100.0f) / 225.0f), 0) + "%", (float) cos5, ((float) sin5) + dip(4.0f * MULTIPLIER), this.traitEndCircleTextPaint);
        }
        // The alpha is applied again on each frame, so a new value from setTrait1TextUnit shows on
        // the next draw.
        this.trait1TextPaint.setAlpha(this.trait1TextUnit);
        canvas.drawTextOnPath(getContext().getString(R.string.openness), this.trait1path, 0.0f, 0.0f, this.trait1TextPaint);
        this.trait2TextPaint.setAlpha(this.trait2TextUnit);
        canvas.drawTextOnPath(getContext().getString(R.string.neuroticism), this.trait2path, 0.0f, 0.0f, this.trait2TextPaint);
        this.trait3TextPaint.setAlpha(this.trait3TextUnit);
        canvas.drawTextOnPath(getContext().getString(R.string.extraversion), this.trait3path, 0.0f, 0.0f, this.trait3TextPaint);
        this.trait4TextPaint.setAlpha(this.trait4TextUnit);
        canvas.drawTextOnPath(getContext().getString(R.string.agreeableness), this.trait4path, 0.0f, 0.0f, this.trait4TextPaint);
        this.trait5TextPaint.setAlpha(this.trait5TextUnit);
        canvas.drawTextOnPath(getContext().getString(R.string.conscientiousness), this.trait5path, 0.0f, 0.0f, this.trait5TextPaint);
    }

    /**
     * Draws a 10 px tall bar along the centre line that runs toward the ball, then the ball with a
     * white-to-black radial gradient.
     */
    private void drawBall(Canvas canvas) {
        double d;
        int i = this.width;
        // While the ball is more than 45 dp left of the centre, the bar ends at the ball's x;
        // otherwise it stops at 50 dp times MULTIPLIER left of the centre, whatever ballx is.
        if (((float) this.ballx) < ((float) (i / 2)) - dip(45.0f)) {
            d = (double) this.ballx;
        } else {
            d = (double) (((float) (this.width / 2)) - dip(50.0f * MULTIPLIER));
        }
        // The bar's far end sits 150 dp times MULTIPLIER left of the centre, and it is 5 px above
        // and below the centre line in raw pixels, not dp.
        canvas.drawRect((float) ((this.width / 2) - dip(150.0f * MULTIPLIER)), (float) ((i / 2) - 5), (float) d, (float) ((this.width / 2) + 5), this.linePaint);
        // A new gradient is built on each draw because ballx and the radius can change between
        // frames. The gradient is 10 px larger than the circle, so the circle shows the stops only
        // up to about r / (r + 10). With ballRadius 200 and ballScale 0, dip(0) is 0.5, giving a
        // circle of 199.5 and a gradient of 209.5, so the edge lands near stop 0.95, inside the
        // black band. Before layout the gradient radius is 0 - 0.5 + 10 = 9.5, which keeps the
        // positive radius that RadialGradient requires.
        this.ball.setShader(new RadialGradient((float) this.ballx, (float) this.bally, ((float) this.ballRadius + (-dip(this.ballScale * 20.0f))) + 10.0f, new int[]{-1, -1, -16777216, -16777216}, new float[]{0.0f, 0.1f, 0.9f, 1.0f}, TileMode.REPEAT));
        // Because dip() adds 0.5 even to 0, the drawn radius is always at least half a pixel less
        // than ballRadius.
        canvas.drawCircle((float) this.ballx, (float) this.bally, (float) this.ballRadius + (-dip(this.ballScale * 20.0f)), this.ball);
    }

    /**
     * useCenter is false, so only the stroked curve is drawn, with no wedge lines to the centre;
     * the negative sweep runs from 9 o'clock down toward 6 o'clock.
     */
    private void drawTrait1(Canvas canvas) {
        canvas.drawArc(this.trait1Rect, 180.0f, -this.trait1Unit, false, this.trait1Paint);
        canvas.drawArc(this.trait1Rect, 180.0f, -this.trait1Unit, false, this.trait1Shade);
    }

    /**
     * Same two-pass stroke as ring 1, on the 80 dp ring.
     */
    private void drawTrait2(Canvas canvas) {
        canvas.drawArc(this.trait2Rect, 180.0f, -this.trait2Unit, false, this.trait2Paint);
        canvas.drawArc(this.trait2Rect, 180.0f, -this.trait2Unit, false, this.trait2Shade);
    }

    /**
     * Same two-pass stroke, on the 100 dp ring.
     */
    private void drawTrait3(Canvas canvas) {
        canvas.drawArc(this.trait3Rect, 180.0f, -this.trait3Unit, false, this.trait3Paint);
        canvas.drawArc(this.trait3Rect, 180.0f, -this.trait3Unit, false, this.trait3Shade);
    }

    /**
     * Same two-pass stroke, on the 120 dp ring.
     */
    private void drawTrait4(Canvas canvas) {
        canvas.drawArc(this.trait4Rect, 180.0f, -this.trait4Unit, false, this.trait4Paint);
        canvas.drawArc(this.trait4Rect, 180.0f, -this.trait4Unit, false, this.trait4Shade);
    }

    /**
     * Same two-pass stroke, on the 140 dp ring, whose shade uses the density-scaled blur.
     */
    private void drawTrait5(Canvas canvas) {
        canvas.drawArc(this.trait5Rect, 180.0f, -this.trait5Unit, false, this.trait5Paint);
        canvas.drawArc(this.trait5Rect, 180.0f, -this.trait5Unit, false, this.trait5Shade);
    }

    public int getBallUnit() {
        return this.ballUnit;
    }

    /**
     * Stores the value only; unlike the trait setters it does not call invalidate.
     */
    public void setBallUnit(int ballUnit) {
        this.ballUnit = ballUnit;
    }

    /**
     * Calls invalidate so the shrunken ball is drawn on the next frame.
     */
    private void setBallScale(float ballScale) {
        this.ballScale = ballScale;
        invalidate();
    }

    /**
     * Converts dp to pixels and adds 0.5 without rounding, so the result stays a float; for
     * example, dip(14) at density 2 is 28.5.
     */
    private float dip(float value) {
        return (value * this.scale) + 0.5f;
    }

    /**
     * Each trait setter stores a sweep in degrees and calls invalidate, so calling it repeatedly,
     * for example from an animator, animates the ring on the next frames.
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
     * The value becomes the label's Paint alpha in onDraw, so it should stay within 0 to 255.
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
     * Moving the ball also moves where the bar ends; see drawBall.
     */
    public void setBallx(int ballx) {
        this.ballx = ballx;
        invalidate();
    }

    /**
     * Stores the value only, with no redraw.
     */
    public void setTraitAnimationTime(int traitAnimationTime) {
        this.traitAnimationTime = traitAnimationTime;
    }

    public void setTraitAnimationInterpolator(Interpolator traitAnimationInterpolator) {
        this.traitAnimationInterpolator = traitAnimationInterpolator;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // 0 is MotionEvent.ACTION_DOWN, so only the first touch of a gesture is tested against the
        // rings.
        if (motionEvent.getAction() == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("onTouchEvent: Touch coordinates : ");
            sb.append(motionEvent.getX());
            sb.append("x");
            sb.append(motionEvent.getY());
            sb.append(" d from c=");
            sb.append(distanceFromCenter(motionEvent.getX(), motionEvent.getY()));
            sb.append(" c=");
            sb.append(this.width / 2);
            Log.d("chartdebug", sb.toString());
            // A touch counts for a trait when it lands within half a stroke of that trait's ring
            if (distanceFromCenter(motionEvent.getX(), motionEvent.getY()) > ((double) (dip(60.0f * MULTIPLIER) - (dip(this.traitStrokeWidth) / 2.0f))) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < ((double) (dip(60.0f * MULTIPLIER) + (dip(this.traitStrokeWidth) / 2.0f)))) {
                Log.d("chartdebug", "onTouchEvent: Touch in trait1!");
                // Returning true on the down event claims the whole gesture for this view.
                return true;
            }
            if (distanceFromCenter(motionEvent.getX(), motionEvent.getY()) > ((double) (dip(MULTIPLIER * 80.0f) - (dip(this.traitStrokeWidth) / 2.0f))) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < ((double) (dip(MULTIPLIER * 80.0f) + (dip(this.traitStrokeWidth) / 2.0f)))) {
                Log.d("chartdebug", "onTouchEvent: Touch in trait2!");
                return true;
            }
            if (distanceFromCenter(motionEvent.getX(), motionEvent.getY()) > ((double) (dip(MULTIPLIER * 100.0f) - (dip(this.traitStrokeWidth) / 2.0f))) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < ((double) (dip(MULTIPLIER * 100.0f) + (dip(this.traitStrokeWidth) / 2.0f)))) {
                Log.d("chartdebug", "onTouchEvent: Touch in trait3!");
                return true;
            }
            if (distanceFromCenter(motionEvent.getX(), motionEvent.getY()) > ((double) (dip(MULTIPLIER * 120.0f) - (dip(this.traitStrokeWidth) / 2.0f))) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < ((double) (dip(MULTIPLIER * 120.0f) + (dip(this.traitStrokeWidth) / 2.0f)))) {
                Log.d("chartdebug", "onTouchEvent: Touch in trait4!");
                return true;
            }
            if (distanceFromCenter(motionEvent.getX(), motionEvent.getY()) > ((double) (dip(MULTIPLIER * 140.0f) - (dip(this.traitStrokeWidth) / 2.0f))) && distanceFromCenter(motionEvent.getX(), motionEvent.getY()) < ((double) (dip(MULTIPLIER * 140.0f) + (dip(this.traitStrokeWidth) / 2.0f)))) {
                Log.d("chartdebug", "onTouchEvent: Touch in trait5!");
                return true;
            }
        }
        // Touches outside every band, and all events other than down, get the default View
        // handling.
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Euclidean distance from the chart centre (width/2, width/2); with width 1000, a touch at
     * (620, 660) gives dx 120 and dy 160, so 200.
     */
    private double distanceFromCenter(float x, float y) {
        return Math.sqrt(Math.pow((double) (x - ((float) (this.width / 2))), 2.0d) + Math.pow((double) (y - ((float) (this.width / 2))), 2.0d));
    }

    public void setListener(MyEventListener myEventListener) {
    }

    public interface MyEventListener {
    }
}
