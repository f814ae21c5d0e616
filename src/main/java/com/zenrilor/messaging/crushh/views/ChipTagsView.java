package com.zenrilor.messaging.crushh.views;

import android.content.Context;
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
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
    }

    public void setTags(List<?> tags) {
        List<Tag> list = new ArrayList<>();
        for (Object t : tags) list.add(t instanceof Tag ? (Tag) t : new Tag(String.valueOf(t), null));
        adapter.setTags(list);
    }

    public List<Tag> getTags() {
        return adapter.getTags();
    }

    public void setUpdateListener(ChipUpdatesListener listener) {
        adapter.setUpdateListener(listener);
    }
}
