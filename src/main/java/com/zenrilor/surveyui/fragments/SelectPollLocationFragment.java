/*
 * Lets the survey author pick where a poll applies, and keeps that choice in the app-wide survey
 * JSON that MessagingApp holds. onCreateView binds the views first, then reads the stored type,
 * radius and address back into the radio group, slider and search box; showFor switches which
 * inputs are visible for the checked button. Tapping next calls save, which clears every location
 * key and writes only the keys of the checked choice. Only when save returns true does
 * SurveyCreatorActivity move to the next step; otherwise the author stays here after a toast.
 * lastLocation supplies the device fix that the radius choice needs.
 */
package com.zenrilor.surveyui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAAutoCompleteTextView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.apptik.widget.MultiSlider;

/**
 * The location step: everywhere (type 0), a place typed as "city, state, country", "state,
 * country" or "country" (type 1), or around the device's location within a radius (type 2).
 */
public class SelectPollLocationFragment extends CAFragment {
    /**
     * Holds 0, 1 or 2 for the three choices. The other keys below reuse the shared Constants
     * names, so other readers of the survey data see the same keys.
     */
    public static final String POLL_LOCATION_TYPE = "poll_location_type";
    public static final String POLL_LOCATION_CITY = Constants.POLL_LOCATION_CITY;
    public static final String POLL_LOCATION_STATE = Constants.POLL_LOCATION_STATE;
    public static final String POLL_LOCATION_COUNTRY = Constants.POLL_LOCATION_COUNTRY;
    public static final String POLL_LOCATION_LATITUDE = Constants.POLL_LOCATION_LATITUDE;
    public static final String POLL_LOCATION_LONGITUDE = Constants.POLL_LOCATION_LONGITUDE;
    public static final String POLL_LOCATION_RADIUS = Constants.POLL_LOCATION_RADIUS;
    /**
     * For type 1 it holds the text typed into the search box, which is shown again on return. For
     * type 2 it holds the coordinates as display text.
     */
    public static final String POLL_LOCATION_ADDRESS = "location_address";

    /**
     * The slider bounds and the two end labels both come from these constants, so changing one
     * keeps the slider and labels in step.
     */
    private static final int MIN_RADIUS_KM = 1;
    private static final int MAX_RADIUS_KM = 100;

    /**
     * These view fields are read only between onCreateView and onDestroyView, while the view is
     * bound.
     */
    LinearLayout specificLocationLabelContainer;
    LinearLayout allLocationsLabelContainer;
    LinearLayout myLocationLabelContainer;
    RadioGroup pollLocationRadioGroup;
    AppCompatRadioButton pollLocationAll;
    AppCompatRadioButton pollLocationSearch;
    AppCompatRadioButton pollMyLocation;
    MAAutoCompleteTextView placeAutoCompleteSearchTV;
    CATextView titlePollRadius;
    CATextView tvValueRadius;
    MultiSlider sliderRadius;
    CATextView leftMinRadiusValue;
    CATextView rightMaxRadiusValue;
    View comingSoonView;
    CATextView comingSoonText;
    private Unbinder unbinder;

    public static SelectPollLocationFragment newInstance() {
        return new SelectPollLocationFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_poll_location, container, false);
        // The unbinder is kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, root);
        sliderRadius.setMin(MIN_RADIUS_KM);
        sliderRadius.setMax(MAX_RADIUS_KM);
        leftMinRadiusValue.setText(getString(R.string.poll_radius_km, MIN_RADIUS_KM));
        rightMaxRadiusValue.setText(getString(R.string.poll_radius_km, MAX_RADIUS_KM));
        // Keeps the value label in step while the thumb is dragged. The stored value is read from
        // the thumb again only in save.
        sliderRadius.setOnThumbValueChangeListener((slider, thumb, thumbIndex, value) ->
                tvValueRadius.setText(getString(R.string.poll_radius_km, value)));

        JSONObject data = MessagingApp.application.getAppSurveyData();
        // A survey with no saved location starts on type 0, "everywhere".
        int type = data.optInt(POLL_LOCATION_TYPE, 0);
        // The saved radius is a string; it defaults to "10" km when absent.
        sliderRadius.getThumb(0).setValue(parseRadius(data.optString(POLL_LOCATION_RADIUS, "10")));
        tvValueRadius.setText(getString(R.string.poll_radius_km, sliderRadius.getThumb(0).getValue()));
        // Only a type 1 address is put back in the search box, because a type 2 address is
        // coordinates, not something the author typed.
        if (type == 1) placeAutoCompleteSearchTV.setText(data.optString(POLL_LOCATION_ADDRESS));
        // The listener is set before check, so the check call below already triggers showFor.
        pollLocationRadioGroup.setOnCheckedChangeListener((group, checkedId) -> showFor(checkedId));
        pollLocationRadioGroup.check(type == 1 ? R.id.pollLocationSearch : type == 2 ? R.id.pollMyLocation : R.id.pollLocationAll);
        // Running showFor directly makes the visible inputs match the checked button even if check
        // raised no change event.
        showFor(pollLocationRadioGroup.getCheckedRadioButtonId());
        return root;
    }

    /**
     * Strips every non-digit before parsing, so "25 km" becomes 25. An empty result, or a digit
     * run too long for an int, throws NumberFormatException and falls back to 10.
     */
    private static int parseRadius(String radius) {
        try {
            return Integer.parseInt(radius.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    /**
     * The search box shows only for type 1 and the five radius views only for type 2, so
     * "everywhere" hides both groups.
     */
    private void showFor(int checkedId) {
        placeAutoCompleteSearchTV.setVisibility(checkedId == R.id.pollLocationSearch ? View.VISIBLE : View.GONE);
        int radius = checkedId == R.id.pollMyLocation ? View.VISIBLE : View.GONE;
        titlePollRadius.setVisibility(radius);
        tvValueRadius.setVisibility(radius);
        sliderRadius.setVisibility(radius);
        leftMinRadiusValue.setVisibility(radius);
        rightMaxRadiusValue.setVisibility(radius);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        // The shared prev/next menu also has a fastforward item, which this step hides.
        menu.findItem(R.id.fastforward).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.next) {
            // Moves on only when save succeeds; on failure save has already shown why.
            if (save()) ((SurveyCreatorActivity) requireActivity()).next();
            return true;
        }
        if (item.getItemId() == R.id.prev) {
            requireActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the chosen location into the survey data; false (and a message) when it is incomplete. */
    boolean save() {
        JSONObject data = MessagingApp.application.getAppSurveyData();
        // Every location key is removed first, so values from a previously chosen type don't
        // linger. For example, going from "my location" back to "everywhere" drops the old
        // latitude, longitude and radius.
        for (String key : new String[]{POLL_LOCATION_CITY, POLL_LOCATION_STATE, POLL_LOCATION_COUNTRY, POLL_LOCATION_LATITUDE,
                POLL_LOCATION_LONGITUDE, POLL_LOCATION_RADIUS, POLL_LOCATION_ADDRESS}) {
            data.remove(key);
        }
        try {
            int checked = pollLocationRadioGroup.getCheckedRadioButtonId();
            if (checked == R.id.pollLocationSearch) {
                String place = String.valueOf(placeAutoCompleteSearchTV.getText()).trim();
                // Splits on commas and the spaces around them, so "Austin , Texas,USA" gives
                // ["Austin", "Texas", "USA"]. Empty input and more than three parts are both
                // rejected below.
                String[] parts = place.split("\\s*,\\s*");
                if (TextUtils.isEmpty(place) || parts.length > 3) {
                    Console.toastThemed(getString(R.string.enter_all_fields), true, Toast.LENGTH_LONG);
                    return false;
                }
                // The place is read from its end: the country last, the state before it, the city first
                data.put(POLL_LOCATION_COUNTRY, parts[parts.length - 1]);
                // With two parts, such as "Texas, USA", the state and country are set and no city
                // is set.
                if (parts.length >= 2) data.put(POLL_LOCATION_STATE, parts[parts.length - 2]);
                if (parts.length == 3) data.put(POLL_LOCATION_CITY, parts[0]);
                // The whole trimmed text is kept, so onCreateView can refill the search box on
                // return.
                data.put(POLL_LOCATION_ADDRESS, place);
                data.put(POLL_LOCATION_TYPE, 1);
            } else if (checked == R.id.pollMyLocation) {
                Location here = lastLocation();
                // With no fix from any provider, or without permission, the step can't be saved as
                // type 2.
                if (here == null) {
                    Console.toastThemed(getString(R.string.poll_location_unknown), true, Toast.LENGTH_LONG);
                    return false;
                }
                // The slider value is already within 1..100, the range set in onCreateView.
                int radius = sliderRadius.getThumb(0).getValue();
                data.put(POLL_LOCATION_LATITUDE, String.valueOf(here.getLatitude()));
                data.put(POLL_LOCATION_LONGITUDE, String.valueOf(here.getLongitude()));
                data.put(POLL_LOCATION_RADIUS, String.valueOf(radius));
                // Locale.US keeps the decimal point a '.' whatever the device language. A latitude
                // of 12.345678 is shown as "12.3457".
                data.put(POLL_LOCATION_ADDRESS, String.format(java.util.Locale.US, "%.4f, %.4f", here.getLatitude(), here.getLongitude()));
                data.put(POLL_LOCATION_TYPE, 2);
            } else {
                // "Everywhere" writes only the type, since the loop above has already cleared the
                // other keys.
                data.put(POLL_LOCATION_TYPE, 0);
            }
        } catch (JSONException e) {
            // Any failing put ends the save with false, so the screen does not advance.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /** The newest fix any provider has, or null without one (or without the permission). */
    @SuppressLint("MissingPermission")
    private Location lastLocation() {
        // Only providers that are enabled are asked for their last fix.
        LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp. When two fixes share a timestamp, the
                // first one found stays.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            // A missing location permission shows up here as a SecurityException and is turned
            // into null, which save reports as an unknown location.
            return null;
        }
        return best;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a fragment whose view was never created.
        if (unbinder != null) unbinder.unbind();
    }
}
