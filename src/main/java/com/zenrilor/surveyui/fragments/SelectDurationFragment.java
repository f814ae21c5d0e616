/*
 * Lets the user pick a poll duration as a unit, chosen from a resource array in one spinner, and a
 * count in a second spinner that lists 1 to 24 or 1 to 31 depending on the unit's position.
 * onCreateView restores both from the shared survey JSON held by MessagingApp.application. The
 * next and prev menu items write both back to that JSON and to CAPreferences before leaving the
 * screen. durationType is shared by the view setup, the unit listener and both save paths. The
 * poll type read in onCreate and onResume picks which texts the guidance dialog shows.
 */
package com.zenrilor.surveyui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Constants.PollType;

import java.util.ArrayList;

import org.json.JSONException;

public class SelectDurationFragment extends CAFragment {

	/**
	 * Position of the selected unit: 0 yields the list 1 to 24, and any other position yields 1 to
	 * 31. It starts at 0 and is overwritten from saved survey data in onCreateView.
	 */
	int durationType = 0;
	Spinner durationSpinner;
	Spinner durationSpinnerValue;
	private PollType pollType;

	/**
	 * The arguments bundle stays empty, because all state comes from the shared survey data.
	 */
	public static SelectDurationFragment newInstance() {
		SelectDurationFragment fragment = new SelectDurationFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_prev_next, menu);
		// The shared prev/next menu is reused with its fast-forward item hidden, so the user can
		// only step through this screen.
		menu.findItem(R.id.fastforward).setVisible(false);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.content_select_duration, container, false);

		durationSpinnerValue = rootView.findViewById(R.id.spinner_value);
		durationSpinner = (Spinner) rootView.findViewById(R.id.spinner);

		ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<Integer>(
				mContext, android.R.layout.simple_spinner_item, new ArrayList<Integer>());

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
				R.array.duration_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationSpinner.setAdapter(adapter);
		// Runs before the saved DURATION_TYPE is read further down; a restored type is selected
		// once it has been read.
		durationSpinner.setSelection(durationType);
		// A one-element array lets the anonymous listener replace the adapter reference, since a
		// captured local variable must be effectively final.
		final ArrayAdapter[] finalValueAdapter = new ArrayAdapter[1];
		finalValueAdapter[0] = spinnerArrayAdapter;
		durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a change of unit replaces the value adapter, so the value spinner's previous
				// choice is not kept then.
				if (position == durationType) {
					// This also swallows the callback the spinner delivers for the initial or
					// restored selection, because durationType already matches it by then, so the
					// value list built below stays in place.
					return;
				}
				// Example: moving from position 0 to 1 rebuilds the list as 1 to 31, and the new
				// adapter leaves the value spinner on its first item, 1.
				durationType = position;
				ArrayList<Integer> numData = new ArrayList<>();
				if (durationType == 0) {
					for (int i = 0; i < 24; i++) {
						numData.add(i + 1);
					}
				} else {
					for (int i = 0; i < 31; i++) {
						numData.add(i + 1);
					}
				}
				finalValueAdapter[0] = new ArrayAdapter<Integer>(
						mContext, android.R.layout.simple_spinner_item, numData);
				finalValueAdapter[0].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				durationSpinnerValue.setAdapter(finalValueAdapter[0]);
				finalValueAdapter[0].notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// A stored type selects the unit spinner's position and decides which value list is
		// built below.
		if (MessagingApp.application.getAppSurveyData().has(Constants.DURATION_TYPE)) {
			try {
				// getInt throws JSONException if the stored value is not numeric, and durationType
				// then keeps its current value.
				durationType = MessagingApp.application.getAppSurveyData().getInt(Constants.DURATION_TYPE);
				durationSpinner.setSelection(durationType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Builds the first value list for the restored or default unit; for example, type 1 gives
		// 31 entries, 1 to 31.
		ArrayList<Integer> numData = new ArrayList<>();
		if (durationType == 0) {
			for (int i = 0; i < 24; i++) {
				numData.add(i + 1);
			}
		} else {
			for (int i = 0; i < 31; i++) {
				numData.add(i + 1);
			}
		}
		spinnerArrayAdapter = new ArrayAdapter<Integer>(
				mContext, android.R.layout.simple_spinner_item, numData);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationSpinnerValue = rootView.findViewById(R.id.spinner_value);
		durationSpinnerValue.setAdapter(spinnerArrayAdapter);
		spinnerArrayAdapter.notifyDataSetChanged();
		if (MessagingApp.application.getAppSurveyData().has(Constants.DURATION_NUMBER)) {
			try {
				// DURATION_NUMBER holds the chosen value, not its position, so subtracting 1 maps
				// a saved 12 to position 11 in the list that starts at 1.
				durationSpinnerValue.setSelection(MessagingApp.application.getAppSurveyData().getInt(Constants.DURATION_NUMBER)-1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setHasOptionsMenu(true);

		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();

		try {
			// JSONObject.get throws JSONException when POLL_TYPE is absent, so the poll type falls
			// back to AD_CAMPAIGN; it is read again on every resume as well as in onCreate.
			pollType= (PollType) MessagingApp.application.getAppSurveyData().get(Constants.POLL_TYPE);
		} catch (final JSONException e) {
			pollType=PollType.AD_CAMPAIGN;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.guidance:
				CADialog dialog = new CADialog();
				dialog.setContext(mContext);
				// AD_CAMPAIGN polls get the stream card help title and text; every other poll type
				// gets the polling guidance ones.
				dialog.setTitle(pollType.equals(PollType.AD_CAMPAIGN) ? R.string.stream_card_help_title :
						R.string.polling_guidance_title);
				dialog.setMessage(getText(pollType.equals(PollType.AD_CAMPAIGN) ? R.string.stream_card_help_details :
						R.string.polling_guidance_details));
				dialog.setCancelable(true);
				dialog.setPositiveButton(R.string.got_it, (view) -> {
					dialog.dismiss();
				}).show();
				return true;
			case R.id.next:
					try {
						// Stores the unit position and the selected Integer value itself, the same
						// pair onCreateView reads back; the activity still advances if a put
						// throws.
						MessagingApp.application.getAppSurveyData().put(Constants.DURATION_TYPE, durationType);
						MessagingApp.application.getAppSurveyData().put(Constants.DURATION_NUMBER, durationSpinnerValue.getSelectedItem());
						CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_TYPE,durationType);
						CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_NUMBER, (Integer)durationSpinnerValue.getSelectedItem());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					((SurveyCreatorActivity) requireActivity()).next();

				return true;
			case R.id.prev:
				try {
					MessagingApp.application.getAppSurveyData().put(Constants.DURATION_TYPE, durationType);
					MessagingApp.application.getAppSurveyData().put(Constants.DURATION_NUMBER, durationSpinnerValue.getSelectedItem());
					CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_TYPE,durationType);
					CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_NUMBER,(Integer)durationSpinnerValue.getSelectedItem());
					// Back navigation runs only after all the writes succeed, so a JSONException
					// leaves the user on this screen.
					requireActivity().onBackPressed();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Same lookup as onResume, except that a missing POLL_TYPE is also logged before the
			// default is used.
			pollType= (PollType) MessagingApp.application.getAppSurveyData().get(Constants.POLL_TYPE);
		} catch (final JSONException e) {
			e.printStackTrace();
			pollType=PollType.AD_CAMPAIGN;
		}
	}
}
