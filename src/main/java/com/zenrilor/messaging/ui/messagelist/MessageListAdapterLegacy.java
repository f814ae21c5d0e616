/*
 * Binds the rows of one SMS/MMS thread cursor to RecyclerView holders, with sent and received
 * messages each getting their own layout. getItem moves the cursor to a row and builds a
 * MessageItem from it with the current ColumnsMap and highlight pattern. It keeps that item in an
 * LRU cache keyed by message type and id. swapCursor and setHighlight clear the cache, because
 * cached items hold the old cursor's data or the old pattern. onBindViewHolder fills in status,
 * SIM, avatar and bubble colours, then shows attachments, download controls for an MMS not yet
 * fetched, or SMS text with links.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.provider.Telephony;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mms.transaction.DownloadManager;
import com.google.android.mms.MmsException;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.utils.DateFormatter;

import java.util.regex.Pattern;

/**
 * The rows of the older conversation screen: one per row of a thread's mixed SMS/MMS cursor
 * (MessageColumns' projection), received (type 0) or sent (type 1). Items are built from the
 * cursor on demand and kept per message.
 */
public class MessageListAdapterLegacy extends RecyclerCursorAdapter<RecyclerView.ViewHolder, MessageItem> {
    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder to pick the
     * received or sent layout.
     */
    static final int VIEW_TYPE_RECEIVED = 0;
    static final int VIEW_TYPE_SENT = 1;

    /**
     * Holds at most 100 built items, since LruCache counts one per entry by default. Older ones
     * are rebuilt from the cursor when needed.
     */
    private final LruCache<String, MessageItem> mItemCache = new LruCache<>(100);
    private MessageColumns.ColumnsMap mColumnsMap;
    private Pattern mHighlight;

    public MessageListAdapterLegacy(CACompatActivity context, Cursor cursor) {
        super(context);
        mCursor = cursor;
        // A null cursor gets an empty ColumnsMap, so getColumnsMap never returns null. The real
        // map is built once swapCursor receives a cursor.
        mColumnsMap = cursor != null ? new MessageColumns.ColumnsMap(cursor) : new MessageColumns.ColumnsMap();
    }

    public MessageColumns.ColumnsMap getColumnsMap() {
        return mColumnsMap;
    }

    /** Marks the rows whose text matches the pattern (search in the thread); null for none. */
    public void setHighlight(Pattern highlight) {
        mHighlight = highlight;
        // Items take the pattern when they are built, so cached ones must be dropped to pick up
        // the new one. notifyDataSetChanged then rebinds every row.
        mItemCache.evictAll();
        notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The cache keys are only type and id, so items from the old cursor would otherwise be
        // served for the new one.
        mItemCache.evictAll();
        // The column indexes are re-read from each new cursor. On null the old map is kept.
        if (cursor != null) mColumnsMap = new MessageColumns.ColumnsMap(cursor);
        return super.swapCursor(cursor);
    }

    /** The message at a position, or null when the row can't be read. */
    @Override
    public MessageItem getItem(int position) {
        // Returns null for no cursor, a closed cursor or a position outside it, so callers must
        // handle null rows.
        if (mCursor == null || mCursor.isClosed() || !mCursor.moveToPosition(position)) return null;
        String type = mCursor.getString(mColumnsMap.mColumnMsgType);
        long id = mCursor.getLong(mColumnsMap.mColumnMsgId);
        // Combines the row's type column with its id, so an SMS and an MMS that share an id, such
        // as 12, get separate cache entries.
        String key = type + ":" + id;
        MessageItem item = mItemCache.get(key);
        if (item == null) {
            try {
                // A failed MMS read returns null and caches nothing, so the same row is tried
                // again on the next call.
                item = new MessageItem(mContext, type, mCursor, mColumnsMap, mHighlight, true);
                mItemCache.put(key, item);
            } catch (MmsException e) {
                return null;
            }
        }
        return item;
    }

    @Override
    public int getItemViewType(int position) {
        MessageItem item = getItem(position);
        // A row that can't be read counts as received.
        return item != null && item.isMe() ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
    }

    /** The first row sent or received at or after a time (ms); the last row if none is; -1 if empty. */
    public int getPositionWithDate(long timestamp) {
        // Walks the rows in cursor order and builds each item through getItem. For dates 100, 200
        // and 300 with timestamp 150 it returns 1; with 400 it returns 2; with no rows the count
        // is 0 and it returns -1.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            MessageItem item = getItem(i);
            if (item != null && item.mDate >= timestamp) return i;
        }
        return count - 1;
    }

    @NonNull
    @Override
    public MessageListViewHolderLegacy onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder class is the same for both layouts; only the inflated layout differs.
        int layout = viewType == VIEW_TYPE_SENT ? R.layout.list_item_message_sent_legacy : R.layout.list_item_message_received_legacy;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new MessageListViewHolderLegacy(mContext, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        MessageListViewHolderLegacy holder = (MessageListViewHolderLegacy) viewHolder;
        MessageItem item = getItem(position);
        // Binds nothing when the row can't be read.
        if (item == null) return;
        holder.mData = item;
        holder.mClickListener = mItemClickListener;
        boolean sent = item.isMe();
        // The activated state shows selection in multi-select mode, keyed by message id.
        holder.itemView.setActivated(isSelected(item.getMessageId()));

        holder.SMStimeText.setText(DateFormatter.getMessageTimestamp(mContext, item.mDate));
        holder.SMStypeText.setText(item.isMms() ? R.string.message_type_mms : R.string.message_type_sms);
        holder.mDeliveredIndicator.setVisibility(item.isDelivered() ? View.VISIBLE : View.GONE);
        holder.mDetailsIndicator.setVisibility(item.mLocked ? View.VISIBLE : View.GONE);
        holder.mFlagIndicator.setVisibility(item.mBody != null && SmsHelper.isFlaggedMessage(item.mBody) ? View.VISIBLE : View.GONE);
        // Failed takes precedence over sending; otherwise the status line is hidden.
        if (item.isFailedMessage()) {
            holder.SMSdeliveryText.setVisibility(View.VISIBLE);
            holder.SMSdeliveryText.setText(R.string.status_failed);
        } else if (item.isSending()) {
            holder.SMSdeliveryText.setVisibility(View.VISIBLE);
            holder.SMSdeliveryText.setText(R.string.status_sending);
        } else {
            holder.SMSdeliveryText.setVisibility(View.GONE);
        }
        // A negative subscription id means no SIM is known, so both the label and the SIM view are
        // hidden.
        boolean showSim = item.mSubId >= 0;
        holder.subscriptionPrefix.setVisibility(showSim ? View.VISIBLE : View.GONE);
        holder.subscriptionView.setVisibility(showSim ? View.VISIBLE : View.GONE);
        if (showSim) holder.subscriptionView.setSubscriptionId(item.mSubId);
        // Only layouts that contain an avatar view have one; the sent layout may lack it.
        if (holder.avatarView != null) {
            if (item.mAddress != null) {
                holder.avatarView.setContactName(item.mAddress);
                holder.avatarView.assignContactFromPhone(item.mAddress, true);
            }
        }

        // The bubble background, its tint and the text colour are set each time the callback
        // fires, taking sent or received colours from ThemeManager. The key argument is not used.
        holder.setLiveViewCallback(key -> {
            holder.SMSBodyText.setBackgroundResource(sent ? ThemeManager.getSentBubbleRes() : ThemeManager.getReceivedBubbleRes());
            holder.SMSBodyText.getBackground().setColorFilter(sent ? ThemeManager.getSentBubbleColor() : ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            holder.SMSBodyText.setTextColor(sent ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
        });

        // Attachment views forward clicks to the holder's own row handlers, so a tap on an
        // attachment acts like a tap on the row.
        View.OnClickListener onClick = v -> holder.onClick(holder.itemView);
        View.OnLongClickListener onLongClick = v -> holder.onLongClick(holder.itemView);
        if (item.isMms()) {
            // Any attachments left over from the holder's previous item are cleared, and the body
            // is hidden until the MMS is fetched.
            if (!item.isDownloaded()) {
                holder.clearMMS();
                holder.SMSBodyText.setVisibility(View.GONE);
                bindDownloadControls(holder, item);
            } else {
                // The download views only exist after inflateDownloadControls, so they are null in
                // holders that never showed an unfetched MMS.
                if (holder.mDownloadButton != null) {
                    holder.mDownloadButton.setVisibility(View.GONE);
                    holder.mDownloadingLabel.setVisibility(View.GONE);
                }
                holder.SMSBodyText.setVisibility(View.GONE);
                holder.bindAttachments(item.mSlideshow, sent, onClick, onLongClick);
            }
        } else {
            if (holder.mDownloadButton != null) {
                holder.mDownloadButton.setVisibility(View.GONE);
                holder.mDownloadingLabel.setVisibility(View.GONE);
            }
            // Clears attachments a recycled holder may still show from an earlier MMS row.
            holder.clearMMS();
            // A null body is shown as empty, which also hides the text view.
            String body = item.mBody == null ? "" : item.mBody;
            holder.SMSBodyText.setText(body);
            holder.SMSBodyText.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
            holder.bindLinks(body, sent);
        }
    }

    /** A not yet downloaded MMS: a button that fetches it, then the downloading label. */
    private void bindDownloadControls(MessageListViewHolderLegacy holder, MessageItem item) {
        // Must run first, because it creates mDownloadButton and mDownloadingLabel.
        holder.inflateDownloadControls();
        holder.mDownloadButton.setVisibility(View.VISIBLE);
        holder.mDownloadingLabel.setVisibility(View.GONE);
        // The click hides the button and shows the label before the download starts. It passes the
        // MMS content location, the message's Mms URI built from its id, and its subscription id.
        holder.mDownloadButton.setOnClickListener(v -> {
            holder.mDownloadButton.setVisibility(View.GONE);
            holder.mDownloadingLabel.setVisibility(View.VISIBLE);
            DownloadManager.getInstance().downloadMultimediaMessage(mContext, item.mContentLocation,
                    ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, item.getMessageId()), true, item.mSubId);
        });
    }
}
