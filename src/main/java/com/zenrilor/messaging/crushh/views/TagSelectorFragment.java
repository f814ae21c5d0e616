/*
 * Shows and edits the tags stored for one contact's phone number: relationship type and subtype,
 * gender, age, free-text labels, and date stamps for some of them. onCreateView binds and tints
 * the views, fills the controls from TagDataHandler through makeSelection, and only then wires the
 * listeners. User changes go out as key/value pairs through TagDataHandler.publishValues, and
 * stored changes come back through tagDataUpdated, which fills the controls again. The autoSelect
 * flag is raised while controls are filled from stored data, so the listeners don't publish those
 * values back. Subtype and gender radio buttons are built at runtime in buildLayout with generated
 * ids, while labels and their timestamps are written straight through ContactsDatabase, keyed by
 * the contact's thread id.
 */
package com.zenrilor.messaging.crushh.views;

import static android.graphics.PorterDuff.Mode.SRC_ATOP;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.labels.LabelsFragment;
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.LabelToggleView;
import com.zenrilor.messaging.ui.views.MAEmojiEditText;
import com.zenrilor.messaging.ui.views.RadioGroupPlus;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.MySeekBar;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Needs a host that implements OnFragmentInteractionListener and arguments from newInstance;
 * without a number, makeSelection returns early and the label list is never given data.
 */
public class TagSelectorFragment extends CAFragment implements TagDataHandler.TagDataListener {

    private LabelToggleView labels;
    private LinearLayout relationshipFullLayout;
    private RadioGroupPlus relationshipTypeGroup;
    private FlexboxLayout relationshipTypeLayout;

    private FlexboxLayout relationshipSubtypeLayout;
    private RadioGroupPlus relationshipSubtypeGroup;

    private RadioGroupPlus genderGroup;
    private FlexboxLayout genderLayout;
    private MySeekBar ageBar;
    private ImageButton tagsHelp;
    private Button desiredRelationshipSoon;
    private CATextView advEdit;

    ConstraintLayout addLabelLayout;
    ImageButton addLabelButton;
    CATextView addLabelText;
    CATextView addDateTimeCustomTags;
    CATextView addDateTimeRelationType;
    CATextView addDateTimeRelationSubtype;
    MAEmojiEditText editLabelText;
    ImageButton confirmLabelButton;

    /**
     * Raised while makeSelection writes stored values into the controls; the subtype, gender and
     * age listeners and the publish step in buildLayout return early while it is set, so those
     * writes are not sent out again.
     */
    private boolean autoSelect = false;

    /**
     * Tint for the radio button backgrounds, the age bar and the coming-soon button; it stays
     * white until onCreateView derives it from the theme color.
     */
    private int contrastedColor = Color.WHITE;

    /**
     * Formatted number from the arguments; replaced by TagDataHandler.userPhone when it matches
     * the user's own number, so later equals checks against userPhone succeed. Null when the
     * fragment has no arguments.
     */
    private String number;
    /**
     * Which date field opened the picker: 0 relationship type, 1 subtype, 2 custom tag, -1 none.
     * The click handlers set it, and the date listener resets it after each chosen date.
     */
    private int hasTimeStampChangedFrom = -1;


    public TagSelectorFragment() {

    }

    /**
     * Stores only the contact's number; onCreateView reads it back under the same key.
     */
    public static TagSelectorFragment newInstance(Contact data) {
        Bundle args = new Bundle();
        args.putString("EXTRA_CONTACT_NUMBER", data.getNumber());
        TagSelectorFragment fragment = new TagSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilt by buildLayout: generated view id of each subtype button mapped to its pair, whose
     * first value is the stored key and second the display text; the subtype listener uses it to
     * find the key to publish.
     */
    Map<Integer, Pair<String, String>> idToPair = new ArrayMap<>();
    /**
     * Same as idToPair, but for the gender buttons; the gender listener reads it.
     */
    Map<Integer, Pair<String, String>> idToGender = new ArrayMap<>();
    /**
     * Reverse lookups, from stored key to generated button id, used by selectSubtype and
     * selectGender to check the button that matches a stored value.
     */
    Map<String, Integer> keyToId = new ArrayMap<>();
    Map<String, Integer> genderToId = new ArrayMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tag_selector, container, false);
        contrastedColor = ColorUtils.autoContrast(ThemeManager.getThemeColor(), 0.0675f);
        relationshipFullLayout = view.findViewById(R.id.relationship_layout);
        relationshipTypeGroup = view.findViewById(R.id.relation_type_group);
        relationshipTypeLayout = view.findViewById(R.id.relationship_type_layout);

        relationshipSubtypeLayout = view.findViewById(R.id.relationship_subtype_layout);
        relationshipSubtypeGroup = view.findViewById(R.id.relationship_subtype_group);

        tagsHelp = view.findViewById(R.id.tag_select_help);
        tagsHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDetailsActivity.showTagsHelp(requireContext());
            }
        });
        tagsHelp.setColorFilter(ThemeManager.getThemeColor());

        genderLayout = view.findViewById(R.id.gender_layout);
        addLabelLayout = view.findViewById(R.id.add_label_layout);
        addLabelButton = view.findViewById(R.id.add_label);
        addLabelText = view.findViewById(R.id.add_label_text);
        addDateTimeCustomTags = view.findViewById(R.id.add_date_timestamp_event_custom_tags);
        addDateTimeRelationType = view.findViewById(R.id.add_date_timestamp_event_relation_type);
        addDateTimeRelationSubtype = view.findViewById(
                R.id.add_date_timestamp_event_relation_subtype);
        editLabelText = view.findViewById(R.id.edit_label_text);
        confirmLabelButton = view.findViewById(R.id.confirm_label);
        advEdit = view.findViewById(R.id.adv_edit);

        desiredRelationshipSoon = view.findViewById(R.id.coming_soon);
        configureLabelAdder();
        configureLabelTimestamp();
        genderGroup = view.findViewById(R.id.gender_group);
        ageBar = view.findViewById(R.id.age_bar);
        // Progress 0..67 maps to ages 13..80 through the +13 offset used when publishing and the
        // -13 offset in makeSelection; the default progress of 34 stands for age 47.
        ageBar.setMax(67);
        ageBar.setDefaultProgress(34);

        ageBar.getThumb().setColorFilter(contrastedColor, SRC_ATOP);
        ageBar.getProgressDrawable().setColorFilter(contrastedColor, SRC_ATOP);
        ageBar.progressTag(true);

        labels = view.findViewById(R.id.labels_list);

        // Any change of relationship type rebuilds the subtype and gender buttons, and buildLayout
        // then publishes the new type unless autoSelect is set.
        relationshipTypeGroup.setOnCheckedChangeListener((radioGroupPlus, i) -> {
            buildLayout();
        });

        desiredRelationshipSoon.getBackground().setColorFilter(contrastedColor, SRC_ATOP);
        desiredRelationshipSoon.setTextColor(ThemeManager.getTextOnColorSecondary());

        // Walks the whole inflated tree, so the static relationship type buttons get the same
        // tint, font and text colors as the generated ones.
        findRadioButtons((ViewGroup) view);

        if (getArguments() != null) {
            number = CrushhUtils.getFormattedNumber(getArguments().getString("EXTRA_CONTACT_NUMBER"));

            // PhoneNumberUtils.compare matches numbers written in different formats. For the
            // user's own number, the relationship section is hidden, and number takes the exact
            // userPhone string so that the equals checks elsewhere pick thread id -10.
            if (PhoneNumberUtils.compare(view.getContext(), number, TagDataHandler.userPhone)) {
                number = TagDataHandler.userPhone;
                relationshipFullLayout.setVisibility(View.GONE);
            }

            // The listener is added only when arguments exist; onDestroyView removes it again.
            TagDataHandler.addListener(this);
        }

        // Runs before the subtype, gender and age listeners below are attached, so filling those
        // controls here cannot publish anything.
        makeSelection();

        relationshipSubtypeGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus group, int checkedId) {
                // Ignores changes made by makeSelection, a cleared group (-1), and ids that are
                // not in the current idToPair.
                if (autoSelect) {
                    return;
                }

                if (checkedId == -1) {
                    return;
                }

                if (idToPair.get(checkedId) == null) {
                    return;
                }

                Pair<String, String> me = idToPair.get(checkedId);
                // Only the key (pair.first) is published; the display text is not used.
                TagDataHandler.publishValues(new Pair<>("relation_status_subtype", me.first));
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus group, int checkedId) {
                if (autoSelect) {
                    return;
                }

                if (checkedId == -1) {
                    return;
                }

                // An id from a button that is not in the current idToGender is ignored.
                if (idToGender.get(checkedId) == null) {
                    return;
                }

                Pair<String, String> me = idToGender.get(checkedId);
                TagDataHandler.publishValues(new Pair<>("gender", me.first));

            }
        });

        ageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (autoSelect) {
                    return;
                }

                // Fires on every progress step while dragging, not only on release; for example,
                // progress 12 publishes age "25".
                TagDataHandler.publishValues(new Pair<>("age", String.valueOf(i + 13)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // With no number, the label list is left without data.
        if (number == null || number.isEmpty()) {
            return view;
        }

        labels.setData(number);

        return view;
    }

    /**
     * True while the new-label text field is open; only toggleText changes it.
     */
    boolean isEditing;
    /**
     * Date from the last picker dialog. Each click on a date field resets it to now, and the label
     * adder reads it when it saves a custom tag with a date.
     */
    private Calendar myCalendar;

    /**
     * Time of the last accepted add-label click, used for the one-second debounce.
     */
    private long mLastClick;

    /**
     * Wires the three date fields to one shared DatePickerDialog listener; hasTimeStampChangedFrom
     * tells that listener which field opened the dialog.
     */
    private void configureLabelTimestamp() {
        myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel();
            }

            private void updateLabel() {
                // Cases 0 and 1 store the timestamp at once, against the currently stored relation
                // type or subtype. Case 2 only shows the date; the timestamp is written later,
                // when the new label is saved.
                switch (hasTimeStampChangedFrom) {
                    case 0: {
                        // The thread id stays -10 when the contact is the user's own number;
                        // otherwise it is what Utils.getThreadId returns for the number.
                        final long[] threadId = {-10};
                        if (!TagSelectorFragment.this.number.equals(TagDataHandler.userPhone)) {
                            threadId[0] = Utils.getThreadId(getContext(), TagSelectorFragment.this.number);
                        }

                        timeStampEvent(threadId[0], TagSelectorFragment.this.number, "relation_status");

                        addDateTimeRelationType.setText(
                                DateFormatter.getAdvFeatureTimeStamp(
                                        TagSelectorFragment.this.mContext, myCalendar));
                    }
                    break;
                    case 1: {
                        final long[] threadId = {-10};
                        if (!TagSelectorFragment.this.number.equals(TagDataHandler.userPhone)) {
                            threadId[0] = Utils.getThreadId(getContext(), TagSelectorFragment.this.number);
                        }

                        timeStampEvent(threadId[0],
                                TagSelectorFragment.this.number,
                                "relation_status_subtype");

                        addDateTimeRelationSubtype.setText(
                                DateFormatter.getAdvFeatureTimeStamp(
                                        TagSelectorFragment.this.mContext, myCalendar));
                    }
                    break;
                    case 2: {

                        addDateTimeCustomTags.setText(
                                DateFormatter.getAdvFeatureTimeStamp(
                                        TagSelectorFragment.this.mContext, myCalendar));
                    }
                    break;
                }

                // Reset, so a date set without a fresh click on a field changes nothing.
                hasTimeStampChangedFrom = -1;
            }
        };

        addDateTimeRelationType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                // hasTimeStampChangedFrom is set after show(), but the date listener runs only
                // once the user picks a date, and by then the field already holds the right value.
                DatePickerDialog dpd = new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
                hasTimeStampChangedFrom = 0;
            }
        });

        addDateTimeRelationSubtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
                hasTimeStampChangedFrom = 1;
            }
        });

        addDateTimeCustomTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
                hasTimeStampChangedFrom = 2;
            }
        });

    }

    /**
     * Looks up the label for the value currently stored under type for this number; if there is
     * none, for example when no relationship type is set yet, nothing is written. Otherwise it
     * records myCalendar's time for that label in the thread and publishes the stored event
     * timestamp under type.
     */
    private void timeStampEvent(long threadId, String number, String type) {
        ContactsDatabase database = new ContactsDatabase(mContext);
        Label label = database.getTag(type,
                database.getValueForKey(type, number));

        if (label  == null) {
            return;
        }

        database.timeStampLabelThread(threadId,
                label.getLabelId(),
                myCalendar.getTimeInMillis());
        TagDataHandler.publishTimestampValues(
                new Pair<>(type,
                database.getTimestampTagsEvent(number, type, true)));
    }

    /**
     * Every entry point (the row, the prompt text, the confirm button and the keyboard Done
     * action) leads into addLabelButton's click handler. That handler opens the editor on one
     * click and saves on the next.
     */
    private void configureLabelAdder() {
        addLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        addLabelButton.setBackgroundColor(ThemeManager.getColor());

        confirmLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        confirmLabelButton.getBackground().setColorFilter(ThemeManager.getColor(), SRC_ATOP);

        addLabelLayout.setOnClickListener(view -> {
            addLabelButton.callOnClick();
        });

        addLabelButton.setOnClickListener(view -> {
            // Debounce: a click within 1000 ms of the last accepted one is dropped, such as the
            // second tap of a quick double tap.
            if (System.currentTimeMillis() - mLastClick < 1000) {
                return;
            }

            mLastClick = System.currentTimeMillis();

            if (this.isEditing) {
                // Empty text keeps the editor open and shows a toast instead of saving.
                if (editLabelText.getText().toString().isEmpty()) {
                    Toast.makeText(view.getContext(), getString(R.string.please_enter_label_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                long threadId = -10;
                if (!number.equals(TagDataHandler.userPhone)) {
                    threadId = Utils.getThreadId(getContext(), number);
                }

                ContactsDatabase database = new ContactsDatabase(view.getContext());

                // The new label is hidden right after it is created and linked to this contact's
                // thread.
                long id = database.addLabel(new Label(editLabelText.getText().toString()));
                database.hideLabel(id);
                database.labelThread(threadId, id);
                // When the database-synced preference is on, the thread's full label id list goes
                // to DataSource as a comma-joined string, for example "3,7", or as null if the
                // thread has no labels.
                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    List<Long> labelIds = database.getLabelIdsFromThread(threadId);
                    String labelIdsStr = null;
                    if (!labelIds.isEmpty()) {
                        labelIdsStr = TextUtils.join(",", labelIds);
                    }

                    DataSource.INSTANCE.updateConversationLabels(view.getContext(), threadId, labelIdsStr);
                }

                // A timestamp is attached only when the custom date field shows text from a picked
                // date; it uses myCalendar and is then published under the label's name.
                if (!addDateTimeCustomTags.getText().toString().isEmpty()) {
                    database.timeStampLabelThread(threadId,
                            id,
                            myCalendar.getTimeInMillis());
                    TagDataHandler.publishTimestampValues(
                            new Pair<>(editLabelText.getText().toString(),
                                    database.getTimestampTagsEvent(number,
                                            editLabelText.getText().toString(),
                                            false)));
                }

                // Refreshes the tabs, the label list and the selection; toggleText then closes the
                // editor and clears the text.
                SlidingTabsFragment fragment = SlidingTabsFragment.getInstance();

                if (fragment != null) {
                    fragment.updateTabs();
                }

                labels.setData(number);
                tagDataUpdated();

                toggleText();
            } else {
                toggleText();
            }
        });

        confirmLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLabelButton.callOnClick();
            }
        });

        addLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLabelButton.callOnClick();
            }
        });

        editLabelText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editLabelText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editLabelText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Accepts Done and the IME_NULL action; mLastClick is zeroed so the debounce
                // cannot drop this save.
                if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL) {
                    return false;
                }

                mLastClick = 0;
                addLabelButton.callOnClick();
                return true;
            }
        });

        advEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens LabelsFragment for the contact's thread as a dialog in the child fragment
                // manager. When the dialog reports an interaction, the selection is reloaded, a
                // returned label id other than null or -1 is hidden, and the tabs are updated.
                FragmentManager manager = getChildFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                long contactThreadId = Utils.getThreadId(getContext(), number);

                LabelsFragment labelsFragment = LabelsFragment.Companion.newInstance(contactThreadId);
                labelsFragment.show(transaction, "labels");
                labelsFragment.setListener(new LabelsFragment.OnFragmentInteractionListener() {

                    @Override
                    public void onFragmentDismiss() {
                        Log.d("TAG Selector", "Dialog dismissed");
                    }

                    @Override
                    public void onFragmentInteraction(Long id) {
                        tagDataUpdated();
                        if (id != null && id != -1) {
                            ContactsDatabase database = new ContactsDatabase(mContext);
                            database.hideLabel(id);
                        }

                        SlidingTabsFragment fragment = SlidingTabsFragment.getInstance();
                        if (fragment != null) {
                            fragment.updateTabs();
                        }
                    }
                });
            }
        });
    }

    /**
     * Switches between two states. Editing shows the text field, the confirm button and the date
     * field and brings up the keyboard; leaving editing hides them, clears the text, drops the
     * keyboard and shows the add-label prompt again.
     */
    private void toggleText() {

        InputMethodManager inputMethodManager =
                (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

        if (isEditing) {
            isEditing = false;

            editLabelText.setText("");
            editLabelText.setVisibility(View.GONE);
            addDateTimeCustomTags.setVisibility(View.GONE);

            confirmLabelButton.setVisibility(View.GONE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        editLabelText.getWindowToken(), 0);
            }

            addLabelText.setVisibility(View.VISIBLE);
        } else {
            isEditing = true;

            editLabelText.setVisibility(View.VISIBLE);

            confirmLabelButton.setVisibility(View.VISIBLE);
            addDateTimeCustomTags.setVisibility(View.VISIBLE);

            // Replaces the caps-characters raw input type set in configureLabelAdder, so typing
            // starts with sentence capitalization.
            editLabelText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editLabelText.requestFocus();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editLabelText, InputMethodManager.SHOW_IMPLICIT);
            }

            addLabelText.setVisibility(View.GONE);
        }
    }

    /**
     * Depth-first walk: tints and styles each RadioButton, gives each RadioGroupPlus its checked
     * and unchecked text colors, and descends into every ViewGroup child.
     */
    public void findRadioButtons(ViewGroup v) {
        int c = v.getChildCount();
        View vi;

        for (int i = 0; i < c; ++i) {
            vi = v.getChildAt(i);
            if (vi instanceof RadioButton) {
                vi.getBackground().setColorFilter(contrastedColor, SRC_ATOP);
                ((RadioButton) vi).setTypeface(FontManager.getFont(getContext(), 9));
                ((RadioButton) vi).setTextColor(((RadioButton) vi).isChecked() ?
                        ThemeManager.getTextOnColorPrimary() :
                        ThemeManager.getTextOnBackgroundPrimary());
            }
            if (vi instanceof RadioGroupPlus) {
                ((RadioGroupPlus) vi).setUncheckedTextColor(ThemeManager.getTextOnBackgroundPrimary());
                ((RadioGroupPlus) vi).setCheckedTextColor(ThemeManager.getTextOnColorPrimary());
            }
            if (vi instanceof ViewGroup) {
                findRadioButtons((ViewGroup) vi);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the empty OnFragmentInteractionListener interface;
        // otherwise attaching fails with a RuntimeException.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // The view that onCreateView registered for tag updates is gone.
        TagDataHandler.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called by TagDataHandler as a listener, and directly after label edits; reloads the controls
     * and the label list from the stored values.
     */
    @Override
    public void tagDataUpdated() {
        makeSelection();
        labels.setData(number);
    }

    /**
     * Marker interface with no methods; onAttach checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {

    }

    /**
     * Gender buttons are rebuilt on every call, and subtype buttons only when a relationship type
     * is checked, using TagDataHandler.getRelationshipSubtypes for that type. All four id maps are
     * replaced, so ids from earlier builds no longer resolve.
     */
    private void buildLayout() {
        relationshipSubtypeLayout.removeAllViewsInLayout();
        genderLayout.removeAllViewsInLayout();

        String type = getCurType();
        idToPair = new ArrayMap<>();
        idToGender = new ArrayMap<>();
        keyToId = new ArrayMap<>();
        genderToId = new ArrayMap<>();

        List<Pair<String, String>> gendersPair = TagDataHandler.getGenders();
        for (int i = 0; i < gendersPair.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.radio_button_subtype, null);
            RadioButton mBtn = view.findViewById(R.id.radio_btn);
            mBtn.getBackground().setColorFilter(contrastedColor, SRC_ATOP);
            // The first letter of the display text is upper-cased; for example, a second value of
            // "friend" shows as "Friend".
            mBtn.setText(String.valueOf(gendersPair.get(i).second.substring(0, 1)
                    .toUpperCase()) + gendersPair.get(i).second.substring(1));
            mBtn.setTypeface(FontManager
                    .getFont(getContext(), 9));
            genderLayout.addView(view);
            // generateId gives the button a fresh view id before both maps record it, so
            // idToGender and genderToId refer to the same id.
            idToGender.put(generateId(mBtn), gendersPair.get(i));
            genderToId.put(gendersPair.get(i).first, mBtn.getId());
        }

        genderLayout.invalidate();
        genderGroup.updateViews(genderLayout);

        // With no checked type (-1), or with a checked id that getCurType doesn't know, the
        // subtype area stays empty.
        if (relationshipTypeGroup.getCheckedRadioButtonId() == -1) {
            return;
        }

        if (type.isEmpty()) {
            return;
        }

        List<Pair<String, String>> types = TagDataHandler.getRelationshipSubtypes(type);
        for (int i = 0; i < types.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.radio_button_subtype, null);
            RadioButton mBtn = view.findViewById(R.id.radio_btn);
            mBtn.getBackground().setColorFilter(contrastedColor, SRC_ATOP);
            mBtn.setText(String.valueOf(types.get(i).second.substring(0, 1).toUpperCase()) +
                    types.get(i).second.substring(1));
            mBtn.setTypeface(FontManager
                    .getFont(getContext(), 9));
            relationshipSubtypeLayout.addView(view);
            idToPair.put(generateId(mBtn), types.get(i));
            keyToId.put(types.get(i).first, mBtn.getId());
        }

        relationshipSubtypeLayout.invalidate();
        relationshipSubtypeGroup.updateViews(relationshipSubtypeLayout);

        // During makeSelection the rebuilt layout is not published; otherwise the checked type is
        // sent as relation_status.
        if (autoSelect) {
            return;
        }

        if (getCurType().isEmpty()) {
            return;
        }

        TagDataHandler.publishValues(new Pair<>("relation_status", getCurType()));
    }

    /**
     * Assigns a new unique view id and returns it, so map keys match the ids the radio groups
     * report.
     */
    private static Integer generateId(View view) {
        final int id = View.generateViewId();
        view.setId(id);
        return id;
    }

    /**
     * Reads the relation type, the subtype, their event timestamps, the gender and the age for
     * number, then checks the matching controls. A timestamp of 0 leaves its date field unchanged,
     * an empty value clears that group's check, and a missing age leaves the bar where it is.
     */
    public void makeSelection() {
        autoSelect = true;

        ContactsDatabase database = new ContactsDatabase(getContext());
        if (number == null || number.isEmpty()) {
            return;
        }

        String type = TagDataHandler.getValueForKey("relation_status", number);
        long typeTimestamp = TagDataHandler.getTimestampEventForKey("relation_status", number, true);
        String subType = TagDataHandler.getValueForKey("relation_status_subtype", number);
        long subtypeTimestamp = TagDataHandler.getTimestampEventForKey("relation_status_subtype", number, true);
        String gender = TagDataHandler.getValueForKey("gender", number);
        String age = TagDataHandler.getValueForKey("age", number);

        Calendar calendar = Calendar.getInstance();
        if (typeTimestamp != 0) {
            calendar.setTimeInMillis(typeTimestamp);
            addDateTimeRelationType.setText(
                    DateFormatter.getAdvFeatureTimeStamp(mContext, calendar));
        }

        if (subtypeTimestamp != 0) {
            calendar.setTimeInMillis(subtypeTimestamp);

            addDateTimeRelationSubtype.setText(
                    DateFormatter.getAdvFeatureTimeStamp(mContext, calendar));
        }

        // The type is selected before the subtype, because selecting the type rebuilds the subtype
        // buttons and keyToId.
        if (type != null && !type.isEmpty()) {
            TagDataHandler.getRelationshipSubtypes(type);
            selectRelationshipType(type);
            if (subType != null && !subType.isEmpty()) {
                selectSubtype(subType);
            } else {
                relationshipSubtypeGroup.clearCheck();
            }
        } else {
            relationshipTypeGroup.clearCheck();
            relationshipSubtypeGroup.clearCheck();
        }

        if (gender != null && !gender.isEmpty()) {
            selectGender(gender);
        } else {
            genderGroup.clearCheck();
        }

        if (age != null && !age.isEmpty()) {
            // A stored age of "25" gives progress 12.
            ageBar.setProgress(Integer.parseInt(age) - 13);
        }

        autoSelect = false;
    }

    /**
     * If the key is still not found after the rebuild, the current subtype check is left
     * unchanged.
     */
    private void selectSubtype(String key) {

        Integer id = keyToId.get(key);
        if (id != null) {
            relationshipSubtypeGroup.check(id);
        } else {
            // Subtype buttons not built yet: rebuild the layout and look the key up again
            buildLayout();

            id = keyToId.get(key);
            if (id != null) {
                relationshipSubtypeGroup.check(id);
            }
        }
    }

    /**
     * An unknown key (id 0) clears the type. buildLayout runs in both cases, so the gender and
     * subtype buttons match the result, and the subtype area is empty when nothing is checked.
     */
    public void selectRelationshipType(String key) {
        int id = getTypeId(key);

        if (id != 0) {
            relationshipTypeGroup.check(id);
        } else {
            relationshipTypeGroup.clearCheck();
        }

        buildLayout();
    }

    /**
     * Uses the ids from the last buildLayout; a key with no matching button clears the gender
     * group.
     */
    private void selectGender(String key) {
        Integer id = genderToId.get(key);
        if (id != null) {
            genderGroup.check(id);
        } else {
            genderGroup.clearCheck();
        }
    }

    /**
     * Fixed mapping from stored relation type keys to the static buttons in the layout, where 0
     * means no match; getCurType is its inverse.
     */
    private int getTypeId(String typeLabel) {
        switch (typeLabel) {
            case "professional":
                return R.id.professional_btn;
            case "romantic":
                return R.id.romantic_btn;
            case "friend":
                return R.id.friend_btn;
            case "family":
                return R.id.family_btn;
            case "business":
                return R.id.business_btn;
        }

        return 0;
    }

    /**
     * Returns "" when nothing is checked, or when the checked id is not one of the five type
     * buttons.
     */
    private String getCurType() {
        if (relationshipTypeGroup.getCheckedRadioButtonId() == -1) {
            return "";
        }


        View v = relationshipTypeLayout.findViewById(relationshipTypeGroup.getCheckedRadioButtonId());
        switch (v.getId()) {
            case R.id.professional_btn:
                return "professional";
            case R.id.romantic_btn:
                return "romantic";
            case R.id.friend_btn:
                return "friend";
            case R.id.family_btn:
                return "family";
            case R.id.business_btn:
                return "business";
            default:
                return "";
        }
    }
}
