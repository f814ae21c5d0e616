/*
 * Shows tags as chips that wrap onto new lines, through a single adapter fixed at construction.
 * setTags turns any list into Tags and records it for getTags at once. It hands the list to the
 * adapter directly on the main thread, or posts it there from any other thread.
 */
package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.zenrilor.messaging.crushh.adapters.ChipTagAdapter;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapping list of tag chips. It takes Tags, or plain titles (a contact's tags).
 */
public class ChipTagsView extends RecyclerView {
    private final ChipTagAdapter adapter = new ChipTagAdapter();

    public ChipTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With WRAP, a chip that does not fit on the current line starts a new line instead of
        // scrolling sideways.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
    }

    /**
     * The stream's tag lookup sets tags from its worker thread: the chips change on the main thread
     * (a layout asked for from another thread stops the window's layout), getTags has them at once.
     */
    public void setTags(List<?> tags) {
        List<Tag> list = new ArrayList<>();
        // Anything that is not a Tag becomes a Tag titled with its String.valueOf text, so a
        // String "work" turns into a Tag titled "work".
        for (Object t : tags) list.add(t instanceof Tag ? (Tag) t : new Tag(String.valueOf(t), null));
        // Recorded before the adapter is updated, so getTags returns the new list even while the
        // posted update is still pending.
        latest = list;
        if (Looper.myLooper() == Looper.getMainLooper()) adapter.setTags(list);
        else post(() -> adapter.setTags(list));
    }

    /**
     * The list last passed to setTags, which is the same list object the adapter receives.
     */
    private List<Tag> latest = new ArrayList<>();

    public List<Tag> getTags() {
        return latest;
    }

    public void setUpdateListener(ChipUpdatesListener listener) {
        adapter.setUpdateListener(listener);
    }
}
