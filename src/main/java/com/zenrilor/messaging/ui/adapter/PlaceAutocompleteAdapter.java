/*
 * Supplies place predictions from the Places SDK to an autocomplete text field. The filter starts
 * an asynchronous prediction request for each query. Because the reply arrives after
 * performFiltering has returned, that call reports the predictions kept from the previous query,
 * and the success callback later swaps in the new list and refreshes the rows. mResultList is what
 * the rows show and filterData holds the latest predictions; they usually point to the same list.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;

import java.util.ArrayList;
import java.util.List;

public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * Null until the first results arrive; getCount treats that as zero rows, so getItem is not
     * reached before then.
     */
    private ArrayList<AutocompletePrediction> mResultList;
    private ArrayList<AutocompletePrediction> filterData;

    private PlacesClient mPlacesClient;
    private RectangularBounds mBounds;
    private TypeFilter mPlaceFilter;

    public interface OnCompletionListener {
        void onCompleted(List<AutocompletePrediction> resultData);
    }

    /**
     * The two-line layout supplies text1 and text2; text1 is the field ArrayAdapter fills itself
     * before getView overwrites it.
     */
    public PlaceAutocompleteAdapter(Context context, PlacesClient placesClient, RectangularBounds bounds, TypeFilter filter) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.filterData = new ArrayList<>();
        mPlacesClient = placesClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList != null ? mResultList.size() : 0;
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and writes the toString of the item from the
        // overridden getItem into text1, which the lines below replace.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        TextView primary = row.findViewById(android.R.id.text1);
        TextView secondary = row.findViewById(android.R.id.text2);
        if (item != null) {
            // STYLE_BOLD marks the parts of each text that match the query.
            primary.setText(item.getPrimaryText(STYLE_BOLD));
            primary.setTypeface(FontManager.getFont(getContext()));
            primary.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            secondary.setText(item.getSecondaryText(STYLE_BOLD));
            secondary.setTypeface(FontManager.getFont(getContext()));
            secondary.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        }
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (constraint != null) {
                    PlaceAutocompleteAdapter.this.getAutocomplete(constraint, resultData -> {
                        // Each reply is copied into a new list, so the list mResultList held
                        // before is replaced, not changed.
                        PlaceAutocompleteAdapter.this.filterData = new ArrayList<>(resultData);

                        // Assign the data to the FilterResults
                        results.values = filterData;
                        results.count = filterData.size();

                        mResultList = PlaceAutocompleteAdapter.this.filterData;
                        notifyDataSetChanged();
                    });
                }
                // These lines run before the request returns, so they report the predictions held
                // from the previous query; the callback above then shows the new ones.
                results.values = filterData;
                results.count = filterData.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Each call uses a new session token, so every query is sent as its own session.
     */
    private void getAutocomplete(CharSequence constraint, OnCompletionListener onCompletionListener) {
        // Create a new token for the autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(mBounds)
                .setTypeFilter(mPlaceFilter)
                .setSessionToken(token)
                .setQuery(constraint.toString())
                .build();

        // Send  request to the autocomplete service.
        mPlacesClient
                .findAutocompletePredictions(request)
                .addOnSuccessListener(response -> {
                    onCompletionListener.onCompleted(response.getAutocompletePredictions());
                    for(AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                        Log.i(TAG, prediction.getPlaceId());
                        Log.i(TAG, prediction.getPrimaryText(null).toString());
                    }
                })
                .addOnFailureListener(exception -> {
                    // Only ApiException failures are handled. Clearing filterData in place also
                    // empties the shown rows when mResultList refers to the same list, as it does
                    // after a reply or publishResults.
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        Log.e(TAG, "Place not found: " + apiException.getStatusCode());
                        filterData.clear();
                        notifyDataSetChanged();
                    }
                });

    }

}
