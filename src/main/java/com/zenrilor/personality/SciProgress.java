/*
 * Draws a thin horizontal progress bar: a full-width base, a filled part up to the progress value
 * and a light segment that sweeps over the filled part without end. An ObjectAnimator drives the
 * unit field through its setter and redraws on each frame, while setProgress animates value
 * changes with a separate ValueAnimator. The looping animators start in init, are cancelled when
 * the view leaves the window and restarted when it is attached again. The progress value survives
 * state saving inside a Bundle that wraps the superclass state.
 */
package com.zenrilor.personality;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class SciProgress extends View {

    private Paint progressBasePaint;
    private Paint progressPaint;
    private Paint progressAniPaint;
    /**
     * Current progress.
     */
    private int progress;
    /**
     * Max progress, default is 100.
     */
    private int max =100;
    /**
     * The color of the progress
     */
    private  int progressColor = 0xffffffff;
    private  int progressAniColor = 0xff999999;

    /**
     * The color of the unfilled section
     */
    private  int unfilledSectionColor = 0xff888888;
    
    private ValueAnimator barAnimator;
    private ObjectAnimator unitAnimator;
    private ObjectAnimator unit2Animator;
    
    
    float scale;
    
    public float dip(float px) {
        return px*scale+0.5f;
    }
	

    public SciProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        scale = context.getResources().getDisplayMetrics().density;
    }
    
    private void init() {
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressColor);
        progressPaint.setShadowLayer(10f,0,0,Color.WHITE);
        
        progressAniPaint = new Paint();
        progressAniPaint.setStyle(Paint.Style.FILL);
        progressAniPaint.setColor(progressAniColor);
        
        progressBasePaint = new Paint();
        progressBasePaint.setStyle(Paint.Style.FILL);
        progressBasePaint.setColor(unfilledSectionColor);
        
        // ObjectAnimator finds setUnit by reflection from the property name, so that setter must
        // stay public under that name; running 0 to 0.9 keeps the sweep, which is 0.1 of the
        // filled width, inside the filled part.
        ObjectAnimator oa= ObjectAnimator.ofFloat(this, "unit", 0.0f, 0.9f);
        oa.setDuration(500);
        oa.setRepeatCount(ValueAnimator.INFINITE);
        oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SciProgress.this.invalidate();
            }

        });
        oa.start();
        unitAnimator = oa;

        ObjectAnimator oa2= ObjectAnimator.ofFloat(this, "unit2", 0.0f, 100.0f);
        oa2.setDuration(1000);
        oa2.setRepeatCount(ValueAnimator.INFINITE);
        oa2.start();
        unit2Animator = oa2;
        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animators, so restarting them here lets a view that is attached
        // again keep sweeping.
        if (!unitAnimator.isStarted()) {
            unitAnimator.start();
        }
        if (!unit2Animator.isStarted()) {
            unit2Animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unitAnimator.cancel();
        unit2Animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle b = new Bundle();
        b.putInt("progress", progress);
        b.putParcelable("superState", super.onSaveInstanceState());
        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final Bundle b = (Bundle) state;
        // Goes through the animated setProgress, so the bar grows from its current value to the
        // saved one over 700 ms.
        setProgress(b.getInt("progress"));
        Parcelable superData = b.getParcelable("superState");
        super.onRestoreInstanceState(superData);
    }

	private float unit;
	private float unit2;
	
    @Override
    protected void onDraw(Canvas canvas) {
    	int width1 = this.getWidth();
        int height1 = this.getHeight() / 2;
        float progressStrokeWidth = 3;
        // Multiplies before dividing in integer math: width 400, progress 25 and max 100 give 100;
        // max must not be 0.
        int x = (width1 * progress/max);
        
        
        // Every rectangle spans the vertical center plus or minus dip(3), so the bar is about 6 dp
        // tall.
        canvas.drawRect(0, height1 - dip(progressStrokeWidth),
        		width1, height1 + dip(progressStrokeWidth), progressBasePaint);
        // Draw the progress
        
        progressPaint.setStrokeWidth(dip(progressStrokeWidth-1));
        progressPaint.setColor(progressColor);
        canvas.drawRect(0, height1 - dip(progressStrokeWidth), x, height1 + dip(progressStrokeWidth), progressPaint);
        

        progressPaint.setColor(progressAniColor);
        // The sweep is drawn only while progress is below max; at unit 0.5 with x of 200 it covers
        // 100 to 120.
        if(progress < max) {
            canvas.drawRect(unit*x, height1 - dip(progressStrokeWidth), unit*x+0.1f*x, height1 + dip(progressStrokeWidth), progressAniPaint);
        }
    }

    public void setProgress(int progress) {
        setProgress(progress, true);
    }

    public void setProgress(final int progress, boolean animate) {
        // Read once, so every frame interpolates from the value shown when this call began, even
        // if an earlier animation was cut short.
        final int oldProgress = this.progress;
        if (animate) {
            if (barAnimator != null) {
                barAnimator.cancel();
            }
            // Animates a fraction from 0 to 1 and turns each frame into an in-between value; going
            // from 20 to 80, fraction 0.5 sets 50.
            barAnimator = ValueAnimator.ofFloat(0, 1);
            barAnimator.setDuration(700);
            barAnimator.setInterpolator(new DecelerateInterpolator());
            barAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float offset = (float) animation.getAnimatedValue();
                    setProgress((int) (oldProgress + (progress - oldProgress) * offset), false);
                }
            });
            
            if (!barAnimator.isStarted()) {
            	barAnimator.start();
            }
        } else {
            this.progress = progress;
            // postInvalidate lets this branch run on a thread other than the UI thread.
            postInvalidate();
        }
    }

    /**
     * Set max progress
     */
    public void setMax(int maxProgress) {
        // Does not redraw; the new max takes effect on the next draw.
        this.max = maxProgress;
    }

    public int getMax() {
        return max;
    }

    public void setUnfilledSectionColor(int unfilledSectionColor) {
        this.unfilledSectionColor = unfilledSectionColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
        invalidate();
    }
    
    
    public void setUnit(float unit) {
    	this.unit = unit;
    }
    
    public void setUnit2(float unit2) {
    	this.unit2 = unit2;
    }

}
