/*
 * Draws a seek bar that marks a fixed reference value with a dot and a label under the track, and
 * labels the current progress above it. init builds the three paints from theme colors and text
 * sizes chosen by isTag. onDraw recomputes both label positions on each draw and pins labels to an
 * edge when they would run off it.
 */
package com.zenrilor.personality;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;

public class MySeekBar extends AppCompatSeekBar{

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// scale has to be set before init, since dip, used for the text sizes, multiplies by it.
		scale = context.getResources().getDisplayMetrics().density;
		init();
	}
	
	private final float scale;
	public static String TAG = "MySeekBar";
	int defaultThumbColor = ThemeManager.getTextOnBackgroundSecondary();
	int defaultTextColor = ThemeManager.getTextOnBackgroundPrimary();
	
	private int defaultProgress = 0;
	
	/**
	 * Turns density-independent units into pixels; at density 2, dip(10f) gives 20.5.
	 */
	public float dip(float px) {
	    return px*scale+0.5f;
	}
	
	Paint defaultThumbPaint;
	Paint defaultTextPaint;
	Paint progressTextPaint;

	// tag first progress by numbers or by %
	boolean isTag = false;
	private Rect defaultTextBounds;
	private Rect progressTextBounds;
	
	private int  defaultTextX;
	private int  progressTextX;

	void init() {
		defaultTextBounds = new Rect();
		progressTextBounds = new Rect();
		defaultThumbPaint = new Paint();
		defaultThumbPaint.setAntiAlias(true);
		defaultThumbPaint.setColor(defaultThumbColor);
		defaultThumbPaint.setStyle(Paint.Style.FILL);
		
		defaultTextPaint = new Paint();
		defaultTextPaint.setAntiAlias(true);
		defaultTextPaint.setColor(defaultTextColor);
		defaultTextPaint.setTextSize(dip(10f));
		defaultTextPaint.setTextAlign(Paint.Align.CENTER);
		defaultTextPaint.setStyle(Paint.Style.FILL);


		progressTextPaint = new Paint();
		progressTextPaint.setAntiAlias(true);
		progressTextPaint.setColor(defaultTextColor);
		progressTextPaint.setTextSize(dip(isTag ? 14f : 10f));
		progressTextPaint.setTextAlign(Paint.Align.CENTER);
		progressTextPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		if(!isTag) {
            // Maps the value onto the track between the paddings: width 300, paddings 20 each, max
            // 100 and reference 50 give 260 × 0.5 + 20 = 150.
            defaultTextX = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * (this.defaultProgress / (double) getMax())) + getPaddingLeft();
            defaultTextPaint.getTextBounds(getContext().getString(R.string.we_think) + defaultProgress + "%", 0, (getContext().getString(R.string.we_think) + defaultProgress + "%").length(), defaultTextBounds);
            // The dot is left out while the thumb is within 6 of the reference value, so the two
            // do not show side by side.
            if (getProgress() >= defaultProgress-6 && defaultProgress + 6 >= getProgress())
                ;
            else
                canvas.drawCircle(defaultTextX, getHeight() / 2, dip(4f), defaultThumbPaint);
            Log.d(TAG,"onDraw: width="+defaultTextBounds.width()+". centerX="+defaultTextBounds.centerX());
            // A label whose x is below the measured bounds' centerX, or that close to the right
            // edge, is pinned to that edge with LEFT or RIGHT alignment; every branch sets the
            // alignment because the paint keeps it from the previous draw.
            if(defaultTextX < defaultTextBounds.centerX())
            {
                defaultTextPaint.setTextAlign(Paint.Align.LEFT);
                defaultTextX=0;
            }
            else if(defaultTextX>getWidth()-defaultTextBounds.centerX())
            {
                defaultTextPaint.setTextAlign(Paint.Align.RIGHT);
                defaultTextX=getWidth();
            }
            else
            {
                defaultTextPaint.setTextAlign(Paint.Align.CENTER);
            }
            canvas.drawText(getContext().getString(R.string.we_think__)+defaultProgress+"%",defaultTextX,dip(18f)+getHeight()/2,defaultTextPaint);
        }

		// Outside tag mode the current-value label is hidden when progress is within 1 of the
		// reference value; in tag mode it is always drawn.
		if((!isTag) && (getProgress() >= defaultProgress-1 && defaultProgress + 1 >= getProgress())) {
			;
		}
		else {
			// Tag mode shows a bare number, progress plus 13, in place of the percentage label.
			String progressText = isTag? String.valueOf(getProgress() + 13):getContext().getString(R.string.you_think__)+getProgress()+"%";
			progressTextPaint.getTextBounds(progressText, 0, progressText.length(), progressTextBounds);
			progressTextX = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * (getProgress() / (double) getMax())) + getPaddingLeft();
			if(progressTextX < progressTextBounds.centerX()+1) {
				progressTextPaint.setTextAlign(Paint.Align.LEFT);
				progressTextX = 0;
			}
			else if(progressTextX > getWidth()-1-progressTextBounds.centerX()) {
				progressTextPaint.setTextAlign(Paint.Align.RIGHT);
				progressTextX = getWidth();
			} else {
				progressTextPaint.setTextAlign(Paint.Align.CENTER);
			}
			// Drawn 14 dp above the center line, while the reference label sits 18 dp below it.
			canvas.drawText(progressText, progressTextX, -dip(14f) + getHeight() / 2, progressTextPaint);
		}

	}
	
	public void progressTag(boolean isTag)
	{
		this.isTag=isTag;
		// Rebuilding the paints applies the text size for the new mode; nothing is invalidated
		// here, so it shows on the next draw.
		init();
	}

	public void setDefaultProgress(int defaultProgress) {
		this.defaultProgress = defaultProgress;
		// Moves the thumb to the reference value as well, so both start at the same spot.
		setProgress(defaultProgress);
	}

}
