/*
 * Binds a PollView's view fields from an inflated hierarchy and clears them again later. The
 * constructor looks up each id under source and assigns it to the matching field of target. Each
 * lookup throws, naming the field, if the id is missing or the view has another type. unbind nulls
 * the same fields and drops target, so bind once per inflated view and unbind once the views are
 * no longer used.
 */
package com.zenrilor.messaging.ui.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

public class PollView_ViewBinding implements Unbinder {
    private PollView target;

    public PollView_ViewBinding(PollView target, View source) {
        this.target = target;

        // Lookups run in field order, so a missing view stops the constructor with the earlier
        // fields already set.
        target.mRootBackground = Utils.findRequiredViewAsType(source, R.id.root_background, "field 'mRootBackground'", CardView.class);
        target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
        target.poolView = Utils.findRequiredViewAsType(source, R.id.pool_view, "field 'poolView'", LinearLayout.class);
        target.arrowView = Utils.findRequiredViewAsType(source, R.id.arrow_view, "field 'arrowView'", CardView.class);
        target.counterTV = Utils.findRequiredViewAsType(source, R.id.counter_tv, "field 'counterTV'", CATextView.class);
        target.tvQuestion = Utils.findRequiredViewAsType(source, R.id.tv_question, "field 'tvQuestion'", CATextView.class);
        target.pollTitle = Utils.findRequiredViewAsType(source, R.id.poll_title, "field 'pollTitle'", CATextView.class);
        target.tvCredits = Utils.findRequiredViewAsType(source, R.id.tv_credits, "field 'tvCredits'", CATextView.class);
        target.schoolIV = Utils.findRequiredViewAsType(source, R.id.school_iv, "field 'schoolIV'", AppCompatImageView.class);
        target.picturePollQuestion = Utils.findRequiredViewAsType(source, R.id.picture_poll_question, "field 'picturePollQuestion'", AppCompatImageView.class);
        target.questionIV = Utils.findRequiredViewAsType(source, R.id.question_iv, "field 'questionIV'", AppCompatImageView.class);
    }

    @Override
    public void unbind() {
        PollView target = this.target;
        // Clearing target first makes unbind single-use: a second call finds null and throws
        // instead of nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRootBackground = null;
        target.mRootView = null;
        target.poolView = null;
        target.arrowView = null;
        target.counterTV = null;
        target.tvQuestion = null;
        target.pollTitle = null;
        target.tvCredits = null;
        target.schoolIV = null;
        target.picturePollQuestion = null;
        target.questionIV = null;
    }
}
