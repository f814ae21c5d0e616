/*
 * Wires a SummaryActivity's root view and rich card container from a source view by resource id,
 * and clears them again on unbind. The constructor runs the lookups, and each one fails if the id
 * is missing or the type is wrong. unbind must run at most once.
 */
package com.zenrilor.surveyui.activities;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

public class SummaryActivity_ViewBinding implements Unbinder {
    private SummaryActivity target;

    public SummaryActivity_ViewBinding(SummaryActivity target, View source) {
        this.target = target;

        target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
        target.richCardContainer = Utils.findRequiredViewAsType(source, R.id.rich_card_container, "field 'richCardContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SummaryActivity target = this.target;
        // A second unbind call finds the target already nulled and throws rather than silently
        // doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRoot = null;
        target.richCardContainer = null;
    }
}
