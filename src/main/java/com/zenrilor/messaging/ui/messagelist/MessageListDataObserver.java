/*
 * Watches the message list adapter and keeps the fragment's RecyclerView visible and scrolled as
 * its data changes. onChanged jumps once to a requested row id or otherwise aims at the last item,
 * and schedules the fragment's show-list runnable while the list is hidden. It scrolls only when
 * the newest message's id differs from the one seen at the previous change. Range callbacks rebind
 * the item just before an inserted or removed range, and inserts scroll smoothly to the last new
 * item once the list is shown. All scheduling uses Handlers with fixed delays, so the work runs
 * later on the posting thread's looper.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.database.StaleDataException;
import android.os.Handler;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.messaging.transaction.SmsHelper;

class MessageListDataObserver extends RecyclerView.AdapterDataObserver {
    final MessageListFragmentLegacy fragment;
    /**
     * Message id of the newest item at the previous onChanged; -1 until the first change that has
     * items, which keeps that first load from triggering a scroll.
     */
    private long mLastMessageId = -1L;

    MessageListDataObserver(MessageListFragmentLegacy fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
            final LinearLayoutManager messageListLayoutManager = (LinearLayoutManager) fragment.mRecyclerView.getLayoutManager();

            // Adopts the adapter's cursor when the fragment has none yet, so the row id lookup
            // below has data to search.
            if (fragment.mCursor == null && fragment.mAdapter != null && fragment.mAdapter.getCursor() != null) {
                fragment.mCursor = fragment.mAdapter.getCursor();
            }

            int position = 0;
            // A pending row id is searched once and then cleared to -1, so later changes fall back
            // to the last item instead of jumping back to it.
            if (fragment.mRowId != -1L && fragment.mCursor != null) {
                position = SmsHelper.getPositionForMessageId(fragment.mCursor, "sms", fragment.mRowId, fragment.mAdapter.getColumnsMap());

                fragment.mRowId = -1L;

                // A lookup result of -1 means the row was not found, so no jump is posted.
                if (position != -1) {
                    final int scrollPosition = position;
                    new Handler().postDelayed(() -> {
                        if (messageListLayoutManager != null) {
                            messageListLayoutManager.scrollToPosition(scrollPosition);
                        }
                    }, 600L);
                }
            } else if (fragment.mAdapter != null) {
                // Without a pending row id the target is the last item, e.g. 12 items give
                // position 11; with no adapter it stays 0.
                position = fragment.mAdapter.getItemCount() - 1;
            }

            int messageCount = fragment.mAdapter != null ? fragment.mAdapter.getCount() : 0;
            if (messageCount > 0) {
                /**
                 * Schedule RecyclerView to Visible with a delay.
                 */
                if (!fragment.mRecyclerShown) {
                    // Clears any pending posts of the show runnable before posting it again at 200
                    // ms, so repeated changes restart the delay.
                    fragment.mShowRecyclerHandler.removeCallbacks(fragment.mShowRecyclerRunnable);
                    fragment.mShowRecyclerHandler.postDelayed(fragment.mShowRecyclerRunnable, 200L);
                    /** Fallback: schedule one more, later attempt to show the list. */
                    if (!fragment.mFallbackScheduled) {
                        fragment.mFallbackScheduled = true;
                        fragment.mShowRecyclerHandler.postDelayed(fragment.mShowRecyclerRunnable, 1200L);
                    }
                }

                MessageItem latestMessage = null;
                try {
                    // Reads the last item through the cursor; a closed or replaced cursor can
                    // throw, in which case the error is recorded and the change is ignored,
                    // leaving mLastMessageId unchanged.
                    latestMessage = fragment.mAdapter.getItem(fragment.mAdapter.getCount() - 1);

                    if (latestMessage == null) {
                        return;
                    }
                } catch (IllegalStateException | StaleDataException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }

                // Trace: the first change with newest id 40 only records 40; a later change whose
                // newest id is 41 posts a smooth scroll to position; a change with the newest
                // still 40 posts nothing.
                if (mLastMessageId >= 0 && (mLastMessageId != latestMessage.getMessageId()) && position != -1) {
                    /*
                     * The latest message has changed since the last update, so scroll to the
                     * computed position after a delay */
                    new Handler().postDelayed(new MessageListScrollRunnable(this, messageListLayoutManager, position), fragment.DELAY_TO_SCROLL);
                }
                mLastMessageId = latestMessage.getMessageId();

            }

    }

    @Override
    public void onItemRangeInserted(final int positionStart, final int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        // Rebinds the item just before the inserted range, e.g. inserting at 6 refreshes item 5
        // alongside the new items.
        fragment.mAdapter.notifyItemChanged(positionStart - 1);
        // While the list is hidden, inserts only restart the 250 ms show request; scrolling starts
        // once it is shown.
        if (!fragment.mRecyclerShown) {
            fragment.mShowRecyclerHandler.removeCallbacks(fragment.mShowRecyclerRunnable);
            fragment.mShowRecyclerHandler.postDelayed(fragment.mShowRecyclerRunnable, 250L);
        } else {
            final LinearLayoutManager messageListLayoutManager = (LinearLayoutManager) fragment.mRecyclerView.getLayoutManager();
            /*
             * Scroll to the last inserted message after a delay */
            new Handler().postDelayed(() -> {
                // Targets the last inserted item: positionStart 8 with itemCount 3 scrolls to 10.
                // The null check covers the view going away during the delay.
                if (fragment.mRecyclerView != null && messageListLayoutManager != null) {
                    messageListLayoutManager.smoothScrollToPosition(fragment.mRecyclerView, null, positionStart + itemCount - 1);
                }
            }, fragment.DELAY_TO_SCROLL);
        }
    }

    @Override
    public void onItemRangeRemoved(final int positionStart, final int itemCount) {
        Log.d(MessageListFragmentLegacy.TAG, "onItemRangeRemoved positionStart " + positionStart + "itemCount " + itemCount);
        super.onItemRangeRemoved(positionStart, itemCount);
        // As with inserts, the item just before the removed range is rebound.
        fragment.mAdapter.notifyItemChanged(positionStart - 1);

    }

    @Override
    public void onItemRangeChanged(final int positionStart, final int itemCount, Object payload) {
        Log.d(MessageListFragmentLegacy.TAG, "onItemRangeChanged positionStart " + positionStart + "itemCount " + itemCount);
        super.onItemRangeChanged(positionStart, itemCount, payload);
        // Item changes matter here only while the list is hidden, where they restart the 250 ms
        // show request.
        if (!fragment.mRecyclerShown) {
            fragment.mShowRecyclerHandler.removeCallbacks(fragment.mShowRecyclerRunnable);
            fragment.mShowRecyclerHandler.postDelayed(fragment.mShowRecyclerRunnable, 250L);
        }
    }

    @Override
    public void onItemRangeChanged(final int positionStart, final int itemCount) {
        Log.d(MessageListFragmentLegacy.TAG, "onItemRangeChanged positionStart " + positionStart + "itemCount" + itemCount);
        super.onItemRangeChanged(positionStart, itemCount);
        // Same handling as the overload with a payload above.
        if (!fragment.mRecyclerShown) {
            fragment.mShowRecyclerHandler.removeCallbacks(fragment.mShowRecyclerRunnable);
            fragment.mShowRecyclerHandler.postDelayed(fragment.mShowRecyclerRunnable, 250L);
        }
    }

    @Override
    public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
        Log.d(MessageListFragmentLegacy.TAG, "onItemRangeMoved fromPosition " + fromPosition + "toPosition " + toPosition);
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);

    }
}
