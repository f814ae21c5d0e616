/*
 * Handles a long click by returning false, which leaves the event unconsumed so the view's other
 * handling can still run. The constructor stores an activity and a fragment interaction listener.
 */
package com.zenrilor.messaging.ui.labels;

import android.view.View;

import com.zenrilor.messaging.ui.base.CACompatActivity;

public class onTabLongClickListener implements View.OnLongClickListener {
    CACompatActivity mContext;
    LabelsFragment.OnFragmentInteractionListener listener;

    public onTabLongClickListener(CACompatActivity context, LabelsFragment.OnFragmentInteractionListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
