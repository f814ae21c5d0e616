/*
 * Moves the search result view to the next match. It scrolls the list to the match position,
 * shakes that row once it has been laid out, updates the results summary and refreshes the forward
 * and back arrows from the Position object. The summary reads positionList.position rather than
 * position, so the two must agree when this runs.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.graphics.PorterDuff;
import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.AnimatorUtils;

import java.util.List;

class MessageListNextResultRunnable implements Runnable {
    final MessageListFragmentLegacy fragment;
    final LinearLayoutManager manager;
    final int position;
    final MessageListFragmentLegacy.Position positionList;
    final List<Integer> list;

    MessageListNextResultRunnable(MessageListFragmentLegacy fragment, LinearLayoutManager manager, int position, MessageListFragmentLegacy.Position positionList, List<Integer> list) {
        this.fragment = fragment;
        this.manager = manager;
        this.position = position;
        this.positionList = positionList;
        this.list = list;
    }

    public void run() {
        manager.scrollToPosition(position);
        // The 400 ms wait gives the layout time to bind the scrolled-to row; if it still has no
        // view holder, the shake is skipped.
        new Handler().postDelayed(() -> {
            MessageListViewHolderLegacy viewHolder = (MessageListViewHolderLegacy) fragment.mRecyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                AnimatorUtils.shakeView(fragment.mContext, viewHolder.itemView);
            }
        }, 400);
        // The shown index is one-based: position 0 of a 5-item list reads as 1 and 5.
        fragment.resultsSummary.setText(String.format(fragment.mContext.getString(R.string.text_results_summary), (positionList.position + 1), list.size()));

        // Going forward can only reach the end or open the backward direction. So forward is
        // disabled at the last match and back is enabled when a previous match exists; other arrow
        // states are left as they were.
        if (!positionList.hasNext()) {
            fragment.goForwardImage.setEnabled(false);
            fragment.goForwardImage.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP);
        }

        if (positionList.hasPrevious()) {
            fragment.goPreviousImage.setEnabled(true);
            fragment.goPreviousImage.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
