/*
 * Tracks radio buttons found anywhere under a root view and keeps at most one of them checked.
 * updateViews drops buttons that have left this layout's subtree, walks the given parent to adopt
 * new ones with a shared child listener, and forgets the checked id if its button is gone. Both
 * the child listener and check go through setCheckedId, which unchecks the previous button and
 * notifies the outside listener. mProtectFromCheckedChange stops the setChecked calls made along
 * the way from re-entering the child listener. Text colours are reapplied after every change.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.IdRes;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio group whose buttons may sit anywhere below it (for instance inside a FlexboxLayout that
 * wraps them), unlike RadioGroup, which only sees its direct children. At most one button is
 * checked; checked and unchecked buttons take their own text colours.
 */
public class RadioGroupPlus extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroupPlus group, @IdRes int checkedId);
    }

    private final List<RadioButton> mButtons = new ArrayList<>();
    private int mCheckedId = View.NO_ID;
    private boolean mProtectFromCheckedChange;
    private OnCheckedChangeListener mListener;
    /**
     * A null colour is never applied, so buttons in that state keep their own text colour.
     */
    private Integer mCheckedTextColor;
    private Integer mUncheckedTextColor;

    private final CompoundButton.OnCheckedChangeListener mChildListener = (button, isChecked) -> {
        if (mProtectFromCheckedChange) return;
        if (isChecked) {
            setCheckedId(button.getId());
        } else if (button.getId() == mCheckedId) {
            // A button of the group is unchecked only through the group.
            mProtectFromCheckedChange = true;
            // The flag stops this re-check from calling the child listener again.
            button.setChecked(true);
            mProtectFromCheckedChange = false;
        }
        applyTextColors();
    };

    public RadioGroupPlus(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RadioGroupPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateViews(this);
    }

    /** Takes in the radio buttons now found below parent (after buttons were added or removed there). */
    public void updateViews(ViewGroup parent) {
        // Buttons no longer in the tree are let go.
        for (int i = mButtons.size() - 1; i >= 0; i--) {
            // The loop runs backwards, so removing index i leaves the lower, unvisited indexes in
            // place. A removed button also loses the shared listener, so it no longer drives the
            // group.
            if (!isDescendant(mButtons.get(i))) {
                mButtons.get(i).setOnCheckedChangeListener(null);
                mButtons.remove(i);
            }
        }
        // parent need not be this layout. Buttons adopted from outside this subtree fail
        // isDescendant and are dropped on the next updateViews.
        collect(parent);
        // If the checked button was removed, nothing is checked any more, and the outside listener
        // is not told.
        if (mCheckedId != View.NO_ID && findButton(mCheckedId) == null) {
            mCheckedId = View.NO_ID;
        }
        applyTextColors();
    }

    private void collect(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                if (!mButtons.contains(button)) {
                    // Ids identify the checked button, so a button without an id gets a generated
                    // one. Otherwise it would carry NO_ID, which means nothing is checked.
                    if (button.getId() == View.NO_ID) button.setId(View.generateViewId());
                    mButtons.add(button);
                    button.setOnCheckedChangeListener(mChildListener);
                    if (button.isChecked()) {
                        // When several inflated buttons start checked, the later one in tree order
                        // wins. The earlier one is unchecked silently, and no outside listener is
                        // called.
                        if (mCheckedId != View.NO_ID && mCheckedId != button.getId()) {
                            setButtonChecked(mCheckedId, false);
                        }
                        mCheckedId = button.getId();
                    }
                }
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child);
            }
        }
    }

    private boolean isDescendant(View view) {
        // The walk stops at the first parent that is not a View, so a detached button with no
        // parent is not a descendant.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == this) return true;
        }
        return false;
    }

    private RadioButton findButton(int id) {
        for (RadioButton button : mButtons) {
            if (button.getId() == id) return button;
        }
        return null;
    }

    private void setButtonChecked(int id, boolean checked) {
        RadioButton button = findButton(id);
        if (button != null) {
            mProtectFromCheckedChange = true;
            button.setChecked(checked);
            mProtectFromCheckedChange = false;
        }
    }

    private void setCheckedId(int id) {
        // The same id is a no-op, so the outside listener fires only on a real change.
        if (id == mCheckedId) return;
        if (mCheckedId != View.NO_ID) setButtonChecked(mCheckedId, false);
        mCheckedId = id;
        if (mListener != null) mListener.onCheckedChanged(this, id);
    }

    /** Checks the button with this id and unchecks the one checked before; NO_ID clears. */
    public void check(@IdRes int id) {
        // With A checked, check(B) checks B silently, then setCheckedId unchecks A silently and
        // notifies once with B. An id that matches no adopted button is still recorded and
        // reported, though no button shows it as checked.
        if (id != View.NO_ID && id == mCheckedId) return;
        if (id != View.NO_ID) setButtonChecked(id, true);
        setCheckedId(id);
        applyTextColors();
    }

    public void clearCheck() {
        check(View.NO_ID);
    }

    @IdRes
    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void setCheckedTextColor(int color) {
        mCheckedTextColor = color;
        applyTextColors();
    }

    public void setUncheckedTextColor(int color) {
        mUncheckedTextColor = color;
        applyTextColors();
    }

    private void applyTextColors() {
        for (RadioButton button : mButtons) {
            // Colours follow each button's own isChecked state rather than mCheckedId.
            Integer color = button.isChecked() ? mCheckedTextColor : mUncheckedTextColor;
            if (color != null) button.setTextColor(color);
        }
    }
}
