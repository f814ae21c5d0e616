/*
 * Lists bubble style names in a spinner-style adapter and draws each row as a sample sent bubble.
 * getView recycles rows through a ViewHolder kept in the row's tag. It takes the label from values
 * and picks the bubble drawable and tint from the BubbleTypes resource array at the same position.
 * getDropDownView restyles ArrayAdapter's default drop-down row with theme colours and the app
 * font.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

public class BubbleListAdapter  extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Row labels; entry i must name the same style as BubbleTypes[i].
     */
    private final String[] values;

    public BubbleListAdapter(Context context, String[] values) {
        super(context, R.layout.bubble_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        View rowView;
        // A row is inflated only when there is no view to recycle; the holder is stored as its tag
        // so later calls skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.bubble_list_item, parent, false);
            holder.textView = (MAEmojiTextView) rowView.findViewById(R.id.txtViewBubbleType);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (BubbleListAdapter.ViewHolder) convertView.getTag();
        }

        holder.textView.setText(values[position]);
        holder.textView.setTextColor(ThemeManager.getTextOnColorPrimary());


        // The style comes from this resource array, not from the label text, so BubbleTypes must
        // be in the same order as values and at least as long. For example, position 2 shows the
        // text values[2] but is drawn as style BubbleTypes[2].
        String bubbleTypes[] = getContext().getResources().getStringArray(R.array.BubbleTypes);
        String bubbleType = bubbleTypes[position];

        // Matching ignores case. Each named style uses its own drawable tinted with the
        // sent-bubble colour, and setOnColorBackground is told whether that tint equals the
        // theme's primary colour.
        if(bubbleType.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_NEW_STYLE)) {
            holder.textView.setBackgroundResource(R.drawable.message_sent_2);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(),PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
            return rowView;
        } else if(bubbleType.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_CLASSIC_STYLE)) {
            holder.textView.setBackgroundResource(R.drawable.message_sent);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(),PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
            return rowView;
        } else if(bubbleType.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_WHATSAPP_STYLE)) {
            holder.textView.setBackgroundResource(R.drawable.message_sent_3);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(),PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
            return rowView;
        }else if(bubbleType.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_NONE_STYLE)) {
            holder.textView.setBackgroundResource(R.drawable.bg_message);
            holder.textView.getBackground().setColorFilter(ThemeManager.getBackgroundColor(),PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getBackgroundColor() == ThemeManager.getColor());
            return rowView;
        } else {
            holder.textView.setBackgroundResource(R.drawable.bg_message);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(),PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
        }
        return rowView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's default drop-down view is cast to TextView and then recoloured; its
        // background is the theme colour passed through ColorUtils.doubleDarken.
        TextView textView =(TextView) super.getDropDownView(position, convertView, parent);
        textView.setTextColor(ThemeManager.getTextOnColorPrimary());
        textView.setTypeface(FontManager.getFont(context));
        textView.setBackgroundColor(ColorUtils.doubleDarken(ThemeManager.getColor()));
        return textView;
    }

    static class ViewHolder {
        MAEmojiTextView textView;
    }

}
