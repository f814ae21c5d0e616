/*
 * Adds no behaviour to RecyclerView. The constructors forward unchanged, so the list can be
 * created in code or inflated from XML, with or without a default style.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The message list of the older conversation screen (MessageListFragmentLegacy), a RecyclerView
 * the screen scrolls to the newest message or a search hit.
 */
public class MessageListRecyclerView extends RecyclerView {

    public MessageListRecyclerView(Context context) {
        super(context);
    }

    public MessageListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
