/*
 * Lists country names with their flags in a spinner-style adapter and hides the last two entries.
 * getView recycles rows through a ViewHolder tag. It takes the name from values, reads the flag
 * code from the CountryCodes resource array at the same position, and resolves the flag drawable
 * by name at runtime.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.views.CATextView;

public class CountriesListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public CountriesListAdapter(Context context, String[] values) {
        super(context, R.layout.country_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        View rowView;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.country_list_item, parent, false);
            holder.textView = (CATextView) rowView.findViewById(R.id.txtViewCountryName);
            holder.imageView = (ImageView) rowView.findViewById(R.id.imgViewFlag);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(values[position]);
        holder.textView.setTextColor(ThemeManager.getTextOnColorPrimary());

        // Each CountryCodes entry must contain a comma, because the field after the first comma is
        // read. For example, an entry "Name, DE" yields "de" and looks up the drawable flag_de.
        String s[] = getContext().getResources().getStringArray(R.array.CountryCodes);
        String s2[] = s[position].split(",");

        String countryCode = s2[1].trim().toLowerCase();
        Log.d("CountriesListAdapter",countryCode);

        // The two placeholder codes get a transparent image instead of a name lookup.
        if(countryCode.equalsIgnoreCase("invalid country code") || countryCode.equalsIgnoreCase("select a country")) {
            holder.imageView.setImageResource(R.drawable.flag_transparent);
        } else {
            // getIdentifier returns 0 when no drawable of that name exists in the app package.
            int drawableResourceId = context.getResources().getIdentifier("drawable/"+"flag_" + countryCode, null, context.getPackageName());
            holder.imageView.setImageResource(drawableResourceId);
        }
        return rowView;
    }

    @Override
    public int getCount() {
        // The count leaves out the last two entries; with 250 values, only positions 0 to 247 are
        // ever shown.
        return super.getCount()-2;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Styled like the drop-down rows in BubbleListAdapter: theme text colour, app font and a
        // doubleDarken background.
        TextView textView =(TextView) super.getDropDownView(position, convertView, parent);
        textView.setTextColor(ThemeManager.getTextOnColorPrimary());
        textView.setTypeface(FontManager.getFont(context));
        textView.setBackgroundColor(ColorUtils.doubleDarken(ThemeManager.getColor()));
        return textView;
    }

    static class ViewHolder {
        CATextView textView;
        ImageView imageView;
    }

}
