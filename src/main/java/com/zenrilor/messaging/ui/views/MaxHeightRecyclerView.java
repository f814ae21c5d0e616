/*
 * RecyclerView whose measured height is capped by a maximum read from the MaxHeightScrollView
 * styleable.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;

public class MaxHeightRecyclerView extends RecyclerView {

	private int mMaxHeight;

	public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
		// The default is 0; values of 0 or below, including the negative match_parent and
		// wrap_content constants, leave measuring unchanged.
		mMaxHeight = typedArray.getLayoutDimension(0, mMaxHeight);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A positive cap replaces the parent's height spec with AT_MOST, so a 300px cap lets
		// content measure up to 300px whatever the parent allowed.
		heightMeasureSpec = mMaxHeight > 0 ? MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
