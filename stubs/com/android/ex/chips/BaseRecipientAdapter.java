/*
 * Stand-in for the AOSP "chips" library (com.android.ex.chips, not served by any registry here):
 * the suggestion list of RecipientEditTextView, filled from the phone numbers in the contacts provider
 * whose name or number contains what was typed.
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final int queryMode;
    private boolean showMobileOnly;
    private List<RecipientEntry> entries = new ArrayList<>();

    /**
     * queryMode is stored but never read, so this stub always queries phone numbers. The chips
     * library queries email addresses or phone numbers according to it.
     */
    public BaseRecipientAdapter(int queryMode, Context context) {
        this.queryMode = queryMode;
        this.context = context;
    }

    public void setShowMobileOnly(boolean showMobileOnly) {
        this.showMobileOnly = showMobileOnly;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row is a one-line text item showing the entry's toString. The chips library uses
        // its own row layout with name, destination and contact photo.
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        view.setText(getItem(position).toString());
        return view;
    }

    /** The phone numbers (queryMode 1) of the contacts whose name or number contains the text. */
    List<RecipientEntry> query(CharSequence constraint) {
        List<RecipientEntry> found = new ArrayList<>();
        if (constraint == null || constraint.length() == 0) return found;
        String like = "%" + constraint.toString().trim() + "%";
        String selection = "(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?)";
        if (showMobileOnly) {
            selection += " AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = "
                    + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI},
                selection, new String[]{like, like}, null)) {
            while (c != null && c.moveToNext()) {
                String photo = c.getString(2);
                found.add(new RecipientEntry(c.getString(0), c.getString(1), photo == null ? null : Uri.parse(photo)));
            }
        } catch (RuntimeException ignored) {
            // no contacts provider or no permission: no suggestions
        }
        return found;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<RecipientEntry> list = query(constraint);
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = results.values == null ? new ArrayList<>() : (List<RecipientEntry>) results.values;
                if (entries.isEmpty()) notifyDataSetInvalidated();
                else notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((RecipientEntry) resultValue).getDestination();
            }
        };
    }
}
