/*
 * Lets the user enter up to four interest strings as rows of a RecyclerView, driven by
 * InterestAdapter over interestList. The rows start as one blank entry. Saved INTEREST_LIST data
 * from the survey JSON of MessagingApp.application replaces that entry when the array is
 * non-empty, both in onCreateView and on the first onResume after it. On next or prev,
 * getDemographicsJSON filters the list, and the result is written back to the survey JSON and, as
 * a string, to CAPreferences before the screen changes. The poll type read in onCreate and
 * onResume picks the guidance dialog's texts, and an overlay view is tinted with the theme colour.
 */
package com.zenrilor.surveyui.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.adapters.InterestAdapter;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Constants.PollType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectInterestFragment extends CAFragment {

    RecyclerView recyclerView;
    InterestAdapter adapter;
    /**
     * The same list instance is handed to InterestAdapter, so each add, clear or refill here is
     * followed by a notify call to redraw the rows.
     */
    ArrayList<String> interestList;
    Button addInterest;
    CATextView comingSoonText;
    View comingSoonView;
    private PollType pollType;
    /**
     * True from view creation until the first onResume, which is the only resume that reloads
     * saved interests.
     */
    private boolean reloadOnResume;

    public static SelectInterestFragment newInstance() {
        SelectInterestFragment fragment = new SelectInterestFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_prev_next, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
	        case R.id.guidance:
		        CADialog dialog = new CADialog();
		        dialog.setContext(mContext);
		        // AD_CAMPAIGN polls get the stream card help title and text; all other poll types
		        // get the polling guidance pair.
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
                    // Only entries longer than one character are saved; the activity still
                    // advances if a put throws.
                    MessagingApp.application.getAppSurveyData().put(Constants.INTEREST_LIST, getDemographicsJSON());
                    CAPreferences.setString(CAPreference.POLL_SAVED_INTEREST_LIST, getDemographicsJSON().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((SurveyCreatorActivity) getActivity()).next();
                return true;
            case R.id.prev:
                try {
                    MessagingApp.application.getAppSurveyData().put(Constants.INTEREST_LIST, getDemographicsJSON());
                    CAPreferences.setString(CAPreference.POLL_SAVED_INTEREST_LIST, getDemographicsJSON().toString());
                    // Back navigation happens only when both writes succeed.
                    getActivity().onBackPressed();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_select_interest, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // A fresh list is made each time the view is created, so rows from an earlier view are
        // dropped and rebuilt from saved data.
        interestList = new ArrayList<>();
        reloadOnResume = true;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(true);
        adapter = new InterestAdapter(getContext(), interestList);
        recyclerView.setAdapter(adapter);
        addInterest = rootView.findViewById(R.id.addInterestButton);
        addInterest.setText(R.string.add_interest);
        addInterest.setTypeface(FontManager.getFont(getContext()));
        addInterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are capped at four: with four rows present, the row at index 3, the last
                // one, is refreshed and a toast is shown instead of adding a fifth row.
                if (interestList.size() < 4) {
                    addInterest();
                } else {
                    adapter.notifyItemChanged(3);
                    Toast.makeText(getContext(), getString(R.string.you_can_select_max_four_interests), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts with one blank row, which fetchDemographicsJSON below replaces only when the
        // saved array has at least one entry.
        addInterest();
        if (MessagingApp.application.getAppSurveyData().has(Constants.INTEREST_LIST)) {
            try {
                fetchDemographicsJSON(MessagingApp.application.getAppSurveyData().getJSONArray(Constants.INTEREST_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setHasOptionsMenu(true);
        comingSoonView=rootView.findViewById(R.id.overlay);
        // SRC_ATOP tints only the pixels the overlay background already draws, so its transparent
        // areas stay transparent.
        comingSoonView.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        comingSoonText=rootView.findViewById(R.id.coming_soon_text);
        comingSoonText.setTextSize(30);
        return rootView;
    }

    /**
     * Appends a blank row and refreshes every row; there is no cap here, so callers must check the
     * four-row limit themselves, as the button listener does.
     */
    void addInterest() {
        interestList.add("");
        adapter.notifyItemInserted(interestList.size());
        adapter.notifyDataSetChanged();
    }


    /**
     * Keeps non-null entries longer than one character, so blank rows and single letters are
     * dropped: ["", "a", "golf"] becomes ["golf"].
     */
    JSONArray getDemographicsJSON() {
        JSONArray array = new JSONArray();
        for (String interest : interestList) {
            if (interest != null && interest.length() > 1) {
                array.put(interest);
            }
        }
        return array;
    }

    /**
     * An empty array leaves the current rows as they are. Otherwise the rows become exactly the
     * array's entries, skipping any entry whose getString call throws, with no four-row cap
     * applied.
     */
    void fetchDemographicsJSON(JSONArray array) {
        if (array.length() > 0) {

            interestList.clear();
            for (int i = 0; i < array.length(); i++) {
                try {
                    interestList.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A missing POLL_TYPE makes get throw, so AD_CAMPAIGN is used.
            pollType= (PollType) MessagingApp.application.getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (final JSONException e) {
            pollType=PollType.AD_CAMPAIGN;
        }
        // Reloads only on the first resume after the view is created, so edits held only in the
        // view are kept on later resumes.
        if (reloadOnResume && MessagingApp.application.getAppSurveyData().has(Constants.INTEREST_LIST)) {
            try {
                fetchDemographicsJSON(MessagingApp.application.getAppSurveyData().getJSONArray(Constants.INTEREST_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Cleared after the first resume, whether or not a reload happened.
        reloadOnResume = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Same lookup as onResume; the fallback here is also logged.
            pollType= (PollType) MessagingApp.application.getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (final JSONException e) {
            e.printStackTrace();
            pollType=PollType.AD_CAMPAIGN;
        }
    }
}
