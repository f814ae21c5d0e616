/*
 * Fills a column of spinners from the stored demographics object (or the everyone default) and two
 * number fields from the survey JSON. On Next, it checks the fields and writes a fresh
 * demographics object plus the counts back. Most traits are stored as spinner positions. Ages are
 * stored as the values parsed from the list text, and ethnicity as the chosen text, so loading
 * finds those by looking the value up in the list. Previous is a back press, which the activity
 * turns into the prior step.
 */
package com.zenrilor.surveyui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The audience step: how many people should answer, the credits paid per response, and who
 * (gender, age, income, ethnicity, politics, education, occupation, marital and parental status,
 * language). Index 0 of each list means "all".
 */
public class SelectAudienceFragment extends CAFragment {
    /** The budgets a bid can offer, in credits, by position. */
    private static final int[] BUDGETS = {50, 100, 250, 500, 1000, 2500, 5000, 10000};
    /**
     * These two defaults fill the fields when the survey data has no participant count or credits
     * yet.
     */
    private static final int DEFAULT_PARTICIPANTS = 100;
    private static final double DEFAULT_CREDITS_PER_RESPONSE = 1.0;

    private Spinner gender, minAge, maxAge, minIncome, maxIncome, ethnicity, political, education, occupation, marital, parental, language;
    private MAEditText participants, creditsPerResponse;

    public static SelectAudienceFragment newInstance() {
        return new SelectAudienceFragment();
    }

    /** The budget in credits at a budget position; positions past either end take the end. */
    public static int getBudgetRealValue(int position) {
        // Position 2 gives 250, and position 12 gives 10000.
        return BUDGETS[Math.max(0, Math.min(position, BUDGETS.length - 1))];
    }

    /** Everyone: no filter on any trait, ages 13 to 80, every income. */
    public static JSONObject defaultDemographics() throws JSONException {
        JSONObject d = new JSONObject();
        d.put(Constants.GENDER, 0);
        // Ages are stored as values, not positions, unlike the other traits; 13 and 80 are looked
        // up in the age list when shown.
        d.put(Constants.MIN_AGE, 13);
        d.put(Constants.MAX_AGE, 80);
        d.put(Constants.MIN_INCOME, 0);
        d.put(Constants.MAX_INCOME, 7);
        // Ethnicity is kept as display text, here the localized word for all, and is matched back
        // to the list by that text.
        d.put(Constants.ETHNICITY_TEXT, MessagingApp.application.getString(R.string.all));
        d.put(Constants.POLITICAL, 0);
        d.put(Constants.EDUCATION, 0);
        d.put(Constants.OCCUPATION, 0);
        // save starts from this object and never sets location, so after every audience save the
        // stored demographics hold geolocation 0 and empty text.
        d.put(Constants.GEOLOCATION, 0);
        d.put(Constants.GEOLOCATION_TEXT, "");
        d.put(Constants.LANGUAGE, 0);
        d.put("marital_status", 0);
        d.put("parental_status", 0);
        return d;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private Spinner spinner(View root, int id, List<String> items, int selected) {
        Spinner s = root.findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        // Clamps the position: a stored 9 in a four-item list selects the last item, and -1 from a
        // failed lookup selects the first.
        s.setSelection(Math.max(0, Math.min(selected, items.size() - 1)));
        return s;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_audience, container, false);
        JSONObject data = MessagingApp.application.getAppSurveyData();
        // Falls back to the default object when nothing is stored under the key or the value is
        // not an object.
        JSONObject d = data.optJSONObject(Constants.DEMOGRAPHICS_LIST);
        if (d == null) {
            try {
                d = defaultDemographics();
            } catch (JSONException e) {
                d = new JSONObject();
            }
        }
        List<String> ages = Utils.getSecondPartAsAList(requireContext(), R.array.age_array);
        gender = spinner(root, R.id.gender_spinner, Utils.getSecondPartAsAList(requireContext(), R.array.gender_array), d.optInt(Constants.GENDER));
        // Ages are matched by text: a stored 25 selects the entry "25". A value not in the list
        // gives -1, which spinner turns into the first entry.
        minAge = spinner(root, R.id.min_age_spinner, ages, ages.indexOf(String.valueOf(d.optInt(Constants.MIN_AGE, 13))));
        // A missing maximum age selects the last entry, not the first as for the minimum.
        int max = ages.indexOf(String.valueOf(d.optInt(Constants.MAX_AGE, 80)));
        maxAge = spinner(root, R.id.max_age_spinner, ages, max < 0 ? ages.size() - 1 : max);
        List<String> incomes = Utils.getSecondPartAsAList(requireContext(), R.array.household_income);
        minIncome = spinner(root, R.id.min_income_spinner, incomes, d.optInt(Constants.MIN_INCOME));
        // With no stored maximum income, the last income position is used.
        maxIncome = spinner(root, R.id.max_income_spinner, incomes, d.optInt(Constants.MAX_INCOME, incomes.size() - 1));
        List<String> ethnicities = java.util.Arrays.asList(getResources().getStringArray(R.array.ethnicity));
        // Text not in the list gives -1, which is raised to 0.
        ethnicity = spinner(root, R.id.ethnicity_spinner, ethnicities, Math.max(0, ethnicities.indexOf(d.optString(Constants.ETHNICITY_TEXT))));
        political = spinner(root, R.id.political_spinner, Utils.getSecondPartAsAList(requireContext(), R.array.political_array), d.optInt(Constants.POLITICAL));
        education = spinner(root, R.id.education_spinner, Utils.getSecondPartAsAList(requireContext(), R.array.education_array), d.optInt(Constants.EDUCATION));
        occupation = spinner(root, R.id.occupation_spinner, Utils.getSecondPartAsAList(requireContext(), R.array.occupation_array), d.optInt(Constants.OCCUPATION));
        marital = spinner(root, R.id.marital_spinner, Utils.getSecondPartAsAList(requireContext(), R.array.marital_status), d.optInt("marital_status"));
        parental = spinner(root, R.id.parental_spinner, Utils.getSecondPartAsAList(requireContext(), R.array.parental_status), d.optInt("parental_status"));
        language = spinner(root, R.id.language_spinner, Utils.getSecondPartAsAList(requireContext(), R.array.language_array), d.optInt(Constants.LANGUAGE));
        participants = root.findViewById(R.id.participants_count);
        // The participant count and the credits sit in the top-level survey data, not in the
        // demographics object.
        participants.setText(String.valueOf(data.optInt(Constants.PARTICIPANT_COUNT, DEFAULT_PARTICIPANTS)));
        creditsPerResponse = root.findViewById(R.id.credits_per_response);
        // Shown with Java's double formatting, so the default reads "1.0".
        creditsPerResponse.setText(String.valueOf(data.optDouble("credits_per_response", DEFAULT_CREDITS_PER_RESPONSE)));
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        menu.findItem(R.id.fastforward).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.next) {
            // Stays on this step when save refuses.
            if (save()) ((SurveyCreatorActivity) requireActivity()).next();
            return true;
        }
        if (item.getItemId() == R.id.prev) {
            // The back press pops this step's back-stack entry, and the activity's listener then
            // resets the step and the subtitle.
            requireActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the audience into the survey data; false (and a message) when it doesn't add up. */
    boolean save() {
        int count;
        double credits;
        try {
            // Blank or non-numeric text, or a decimal participant count such as 2.5, fails to
            // parse and shows the fill-all-fields message.
            count = Integer.parseInt(String.valueOf(participants.getText()).trim());
            credits = Double.parseDouble(String.valueOf(creditsPerResponse.getText()).trim());
        } catch (NumberFormatException e) {
            Console.toastThemed(getString(R.string.enter_all_fields), true, Toast.LENGTH_LONG);
            return false;
        }
        List<String> ages = Utils.getSecondPartAsAList(requireContext(), R.array.age_array);
        // Positions are turned back into age values so the range can be compared: 18 to 65 passes,
        // 65 to 18 fails.
        int from = Integer.parseInt(ages.get(minAge.getSelectedItemPosition()));
        int to = Integer.parseInt(ages.get(maxAge.getSelectedItemPosition()));
        // Count and credits must be positive. A maximum income at position 0 skips the income
        // order check, so min 3 with max 0 passes, while min 3 with max 2 fails.
        if (count <= 0 || credits <= 0 || from > to || (maxIncome.getSelectedItemPosition() != 0 && minIncome.getSelectedItemPosition() > maxIncome.getSelectedItemPosition())) {
            Console.toastThemed(getString(R.string.enter_all_fields), true, Toast.LENGTH_LONG);
            return false;
        }
        try {
            // Starts from the default object, so keys this screen does not edit get their default
            // values.
            JSONObject d = defaultDemographics();
            d.put(Constants.GENDER, gender.getSelectedItemPosition());
            d.put(Constants.MIN_AGE, from);
            d.put(Constants.MAX_AGE, to);
            d.put(Constants.MIN_INCOME, minIncome.getSelectedItemPosition());
            d.put(Constants.MAX_INCOME, maxIncome.getSelectedItemPosition());
            // Ethnicity is written back as text, matching how onCreateView looks it up.
            d.put(Constants.ETHNICITY_TEXT, String.valueOf(ethnicity.getSelectedItem()));
            d.put(Constants.POLITICAL, political.getSelectedItemPosition());
            d.put(Constants.EDUCATION, education.getSelectedItemPosition());
            d.put(Constants.OCCUPATION, occupation.getSelectedItemPosition());
            d.put("marital_status", marital.getSelectedItemPosition());
            d.put("parental_status", parental.getSelectedItemPosition());
            d.put(Constants.LANGUAGE, language.getSelectedItemPosition());
            JSONObject data = MessagingApp.application.getAppSurveyData();
            data.put(Constants.DEMOGRAPHICS_LIST, d);
            data.put(Constants.PARTICIPANT_COUNT, count);
            data.put("credits_per_response", credits);
            // Paid per response; a winners' bid is not offered here
            data.put(Constants.POLL_PROCESS_TYPE, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error after the checks also keeps the user on this step.
            return false;
        }
        return true;
    }
}
