/*
 * Shows a full-screen dialog where the user tags one contact, identified by the phone number in
 * its arguments, with a relationship type and subtype, a gender, an age and custom labels, several
 * of them with an optional date. Choices go out through TagDataHandler.publishValues. Stored
 * values come back in through makeSelection, which runs when the view is created and again on each
 * tagDataUpdated callback. The autoSelect flag keeps the two directions apart: while makeSelection
 * checks buttons and moves the age bar, the listeners see the flag and publish nothing.
 * buildLayout regenerates the gender and subtype buttons together with the id maps that translate
 * between button ids and stored keys, so those maps are only valid after it has run.
 */
package com.zenrilor.messaging.crushh.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.TagSelectorHelperKt;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.ui.base.CACompatActivity;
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

public class TagSelectorFragment2 extends DialogFragment implements TagDataHandler.TagDataListener {
    /**
     * Age slider whose progress is the age minus 13; with setMax(67) in onCreateView it covers
     * ages 13 to 80, and the default progress of 34 corresponds to age 47.
     */
    private MySeekBar ageBar;
    /**
     * Set while makeSelection applies stored values, so that the change listeners, which return
     * early on it, do not publish those values again; buildLayout also skips publishing the
     * relationship type while it is set.
     */
    private boolean autoSelect = false;
    private FlexboxLayout genderLayout;
    private RadioGroupPlus genderGroup;
    private RadioGroupPlus relationshipTypeGroup;
    private FlexboxLayout relationshipTypeLayout;
    private FlexboxLayout relationshipSubtypeLayout;
    private RadioGroupPlus relationshipSubtypeGroup;
    protected CACompatActivity mContext;
    private Button desiredRelationshipSoon;
    /**
     * Tells the shared date callback which label to update: 0 for relationship type, 1 for
     * subtype, 2 for custom tags, and -1 when no picker is pending; it is reset to -1 after each
     * date is set.
     */
    private int hasTimeStampChangedFrom = -1;
    /**
     * Theme color adjusted for contrast, used to tint radio buttons, the age bar and the
     * coming-soon button; it is -1 until onCreateView computes it, so it must be set before
     * findRadioButtons or buildLayout run.
     */
    private int contrastedColor = -1;
    /**
     * Maps each generated subtype button id to its (key, display name) pair; the subtype listener
     * reads it to find the key to publish, and buildLayout replaces it wholesale.
     */
    Map<Integer, Pair<String, String>> idToPair = new ArrayMap<>();
    /**
     * Maps each generated gender button id to its (key, display name) pair, the gender counterpart
     * of idToPair.
     */
    Map<Integer, Pair<String, String>> idToGender = new ArrayMap<>();
    /**
     * Reverse of idToPair, from subtype key to button id, used by selectSubtype to check the
     * button for a stored value.
     */
    Map<String, Integer> keyToId = new ArrayMap<>();
    /**
     * Reverse of idToGender, from gender key to button id, used by selectGender.
     */
    Map<String, Integer> genderToId = new ArrayMap<>();
    /**
     * Formatted phone number of the contact being tagged, or TagDataHandler.userPhone when it
     * matches the user's own number; stays null when the fragment has no arguments.
     */
    private String number;
    ConstraintLayout addLabelLayout;
    CATextView addLabelText;
    ImageButton addLabelButton;
    CATextView addDateTimeCustomTags;
    CATextView addDateTimeRelationType;
    CATextView addDateTimeRelationSubtype;
    MAEmojiEditText editLabelText;
    ImageButton confirmLabelButton;
    /**
     * True while the label name field and its confirm button are showing; toggleText flips it.
     */
    boolean isEditing;
    private LabelToggleView labels;
    /**
     * Time of the last accepted tap on the add-label button, used for a one-second debounce.
     */
    private long mLastClick;
    private LinearLayout relationshipFullLayout;
    private CATextView advEdit;
    private ImageButton tagsHelp;
    /**
     * Date shared by the three date pickers and the custom-tag adder; each picker click resets it
     * to the current time before the dialog opens, and onDateSet then overwrites its year, month
     * and day with the chosen date.
     */
    private Calendar myCalendar;

    /**
     * Optional callback that onDismiss runs before the framework dismissal; it stays null unless a
     * caller assigns it.
     */
    public DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Creates the dialog for one contact and passes only its number, under EXTRA_CONTACT_NUMBER,
     * which onCreateView reads back.
     */
    public static TagSelectorFragment2 newInstance(Contact contact) {
        Bundle args = new Bundle();
        args.putString("EXTRA_CONTACT_NUMBER", contact.getNumber());
        TagSelectorFragment2 fragment = new TagSelectorFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    public TagSelectorFragment2() {
        // Required empty public constructor
    }

    /**
     * Stretches the dialog window to match its parent in both directions each time the fragment
     * resumes; this relies on the fragment being shown as a dialog, so that getDialog() has a
     * window.
     */
    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Finds the views, styles them, wires the listeners and applies the stored tags. Order matters
     * here: contrastedColor is computed before anything is tinted, the relationship type listener
     * is attached before makeSelection so that checking a stored type rebuilds the subtype and
     * gender buttons, and the subtype and gender listeners are attached after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tag_selector2, container, false);
        contrastedColor = ColorUtils.autoContrast(ThemeManager.getThemeColor(), 0.0675f);
        relationshipFullLayout = root.findViewById(R.id.relationship_layout);
        relationshipTypeGroup = root.findViewById(R.id.relation_type_group);
        relationshipTypeLayout = root.findViewById(R.id.relationship_type_layout);
        relationshipSubtypeLayout = root.findViewById(R.id.relationship_subtype_layout);
        relationshipSubtypeGroup = root.findViewById(R.id.relationship_subtype_group);

        tagsHelp = root.findViewById(R.id.tag_select_help);
        tagsHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactDetailsActivity.showTagsHelp(mContext);
            }
        });
        tagsHelp.setColorFilter(ThemeManager.getThemeColor());


        genderLayout = root.findViewById(R.id.gender_layout);


        addLabelLayout = root.findViewById(R.id.add_label_layout);
        addLabelButton = root.findViewById(R.id.add_label);
        addLabelText = root.findViewById(R.id.add_label_text);
        addDateTimeCustomTags = root.findViewById(R.id.add_date_timestamp_event_custom_tags);
        addDateTimeRelationType = root.findViewById(R.id.add_date_timestamp_event_relation_type);
        addDateTimeRelationSubtype = root.findViewById(R.id.add_date_timestamp_event_relation_subtype);
        editLabelText = root.findViewById(R.id.edit_label_text);
        confirmLabelButton = root.findViewById(R.id.confirm_label);
        advEdit = root.findViewById(R.id.adv_edit);

        desiredRelationshipSoon = root.findViewById(R.id.coming_soon);

        configureLabelAdder();
        configureLabelTimestamp();

        genderGroup = root.findViewById(R.id.gender_group);

        ageBar = root.findViewById(R.id.age_bar);
        ageBar.setMax(67);
        ageBar.setDefaultProgress(34);
        ageBar.getThumb().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        ageBar.getProgressDrawable().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        ageBar.progressTag(true);

        labels = root.findViewById(R.id.labels_list);

        relationshipTypeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            buildLayout();
        });

        desiredRelationshipSoon.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        desiredRelationshipSoon.setTextColor(ThemeManager.getTextOnColorSecondary());


        // Walks the whole inflated tree and themes every radio button and radio group in it,
        // including those nested inside layouts.
        findRadioButtons((ViewGroup) root);
        if(getArguments() != null) {
            number = CrushhUtils.getFormattedNumber(getArguments().getString("EXTRA_CONTACT_NUMBER"));
            // When the contact is the user, number takes the stored userPhone form so that later
            // equality checks against userPhone, such as the thread id choice in
            // configureLabelTimestamp, match; the relationship section is also hidden.
            if(PhoneNumberUtils.compare(root.getContext(), number, TagDataHandler.userPhone))  {
                number = TagDataHandler.userPhone;
                relationshipFullLayout.setVisibility(View.GONE);

            }
            // Registers this fragment for tagDataUpdated callbacks.
            TagDataHandler.addListener(this);
        }
        // Applies stored values while autoSelect is set, so nothing is published from here.
        makeSelection();

        relationshipSubtypeGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus radioGroup, int i) {
                // Ignores checks made during makeSelection, clearCheck calls that report -1, and
                // ids that buildLayout did not create; it then publishes only the subtype key
                // (pair.first), not its display name.
                if(autoSelect) return;
                if(i == -1) return;

                if(idToPair.get(i) == null) return;

                Pair<String, String> pair = idToPair.get(i);

                TagDataHandler.publishValues(new Pair<>("relation_status_subtype", pair.first));

            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus radioGroup, int i) {
                // Uses the same guards as the subtype listener and publishes the gender key taken
                // from idToGender.
                if(autoSelect) return;
                if(i == -1) return;

                if(idToGender.get(i) == null) return;
                Pair<String, String> pair = idToGender.get(i);


                TagDataHandler.publishValues(new Pair<>("gender", pair.first));

            }
        });

        ageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(autoSelect) return;

                // Converts slider progress back to an age, so progress 12 publishes "25". The
                // fromUser flag is not checked, so autoSelect alone keeps programmatic changes
                // from being published.
                TagDataHandler.publishValues(new Pair<>("age", String.valueOf((13 + i))));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Labels are loaded only for a non-empty number.
        if(number != null) {
            if(!number.isEmpty()) {
                labels.setData(number);
            }
        }

        return root;
    }

    /**
     * Sets up one shared date callback and three date labels, each of which opens a picker. Each
     * click records in hasTimeStampChangedFrom which label opened it, and the callback reads that
     * value to decide what to store and which label to update.
     */
    private void configureLabelTimestamp() {
        myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

            private long id;
            // For the relationship type (0) and subtype (1), stores the picked date against the
            // contact's thread, publishes it and shows the date. For custom tags (2) it only shows
            // the date; the picked myCalendar is used later when the tag is added. The user's own
            // number uses thread id -10 instead of a looked-up thread.
            private void updateLabel() {
                switch (hasTimeStampChangedFrom)  {
                    case 2:
                        addDateTimeCustomTags.setText(
                                DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar)
                        );
                        break;

                    case 1:
                        id = number.equals(TagDataHandler.userPhone) ? -10 :
                                Utils.getThreadId(getContext(), number);
                        timeStampEvent(id, number, "relation_status_subtype");
                        addDateTimeRelationSubtype.setText(
                                DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar)
                        );
                        break;

                    case 0:
                        id = number.equals(TagDataHandler.userPhone) ? -10 :
                                Utils.getThreadId(getContext(), number);
                        timeStampEvent(id, number, "relation_status");
                        addDateTimeRelationType.setText(
                                DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar)
                        );
                        break;
                }
                // Clearing the selector means a callback that arrives with no pending click
                // updates nothing.
                hasTimeStampChangedFrom = -1;

            }


        };
        addDateTimeRelationType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                // The selector is set right after show() but before the user can pick, because
                // onDateSet fires only on a later user action.
                hasTimeStampChangedFrom = 0;
            }
        });
        addDateTimeRelationSubtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                hasTimeStampChangedFrom = 1;
            }
        });
        addDateTimeCustomTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                hasTimeStampChangedFrom = 2;
            }
        });
    }

    /**
     * Looks up the contact's current value for the tag type and the Label for that value; if there
     * is no such label, nothing is stored or published. Otherwise it saves the picked date in
     * milliseconds for that label and thread, then publishes the refreshed timestamp for the type.
     */
    private void timeStampEvent(long threadId, String number, String type) {
        ContactsDatabase db = new ContactsDatabase(mContext);
        String value = db.getValueForKey(type, number);
        Label label = db.getTag(type, value);
        if(label == null) return;
        db.timeStampLabelThread(threadId, label.getLabelId(), myCalendar.getTimeInMillis());
        TagDataHandler.publishTimestampValues(
                new Pair<>(type, db.getTimestampTagsEvent(number, type, true))
        );
    }

    /**
     * Wires the custom-label editor. The layout, its text, the confirm button and the keyboard
     * Done action all route into the add-label button's click handler, which opens the editor on
     * one tap and saves the label on the next. It also opens the advanced label editor from
     * advEdit.
     */
    private void configureLabelAdder() {
        addLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        addLabelButton.setBackgroundColor(ThemeManager.getColor());
        confirmLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        confirmLabelButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        addLabelLayout.setOnClickListener(view -> addLabelButton.callOnClick());
        addLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce example: after an accepted tap at 5000 ms, a tap at 5600 ms is ignored
                // because 600 is under 1000.
                if((System.currentTimeMillis() - mLastClick < 1000)) {
                    return;
                }
                mLastClick = System.currentTimeMillis();
                if(isEditing) {
                // An empty name keeps the editor open and shows a toast, so the user can type a
                // name and try again.
                if(editLabelText.getText().toString().isEmpty()) {
                    Toast.makeText(view.getContext(), getString(R.string.please_enter_label_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Saves the custom tag with myCalendar. That holds the current time from the last
                // picker opening, overwritten by the chosen date if one was picked, or the time
                // configureLabelTimestamp ran if no picker was opened. The tabs, the label list
                // and the selections are then refreshed and the editor is closed.
                TagSelectorHelperKt.addCustomTag(number, getContext(), getView(),
                        editLabelText.getText().toString(), myCalendar);
                    SlidingTabsFragment slidingTabsFragment = SlidingTabsFragment.getInstance();
                    if(slidingTabsFragment != null) {
                        slidingTabsFragment.updateTabs();
                    }
                    labels.setData(number);
                    tagDataUpdated();


                toggleText();
                } else {
                    toggleText();
                }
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
        // The raw input type asks for capitals here, but toggleText sets sentence capitalization
        // each time the editor opens.
        editLabelText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editLabelText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editLabelText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done and the plain Enter action (IME_NULL) both save the label; mLastClick is
                // reset to 0 first, so the debounce never swallows a keyboard submit.
                if(i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_NULL) {
                    mLastClick = 0;
                    addLabelButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        advEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Opens LabelsFragment as a child dialog for the contact's thread.
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

                LabelsFragment fragment = LabelsFragment.Companion.newInstance(
                        Utils.getThreadId(getContext(), number)
                );

                fragment.show(fragmentTransaction, "labels");

                fragment.setListener(new LabelsFragment.OnFragmentInteractionListener() {
                    @Override
                    public void onFragmentDismiss() {
                        Log.d("TAG Selector2", "Dialog dismissed");
                    }

                    @Override
                    public void onFragmentInteraction(Long lblId) {
                        // After any interaction the selections and labels are read again. A label
                        // id other than null or -1 is then hidden in the database, and the sliding
                        // tabs are refreshed if that fragment exists.
                        tagDataUpdated();
                        if(lblId != null) {
                            if(lblId != -1) {
                                ContactsDatabase db = new ContactsDatabase(mContext);
                                db.hideLabel(lblId);
                            }
                        }
                        SlidingTabsFragment slidingTabsFragment = SlidingTabsFragment.getInstance();
                        if(slidingTabsFragment != null) {
                            slidingTabsFragment.updateTabs();
                        }
                    }
                });

            }
        });
    }
    /**
     * Switches between the collapsed add-label text and the editor. Closing clears the typed name
     * and hides the editor, its date label, the confirm button and the keyboard; opening shows
     * them, focuses the field and asks for the keyboard. The keyboard calls are skipped when no
     * input method service is returned.
     */
    private void toggleText() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isEditing) {
            isEditing = false;
            editLabelText.setText("");
            editLabelText.setVisibility(View.GONE);
            addDateTimeCustomTags.setVisibility(View.GONE);
            confirmLabelButton.setVisibility(View.GONE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(editLabelText.getWindowToken(), 0);
            }
            addLabelText.setVisibility(View.VISIBLE);
        } else {
            isEditing = true;
            editLabelText.setVisibility(View.VISIBLE);
            confirmLabelButton.setVisibility(View.VISIBLE);
            addDateTimeCustomTags.setVisibility(View.VISIBLE);
            editLabelText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editLabelText.requestFocus();
            if(imm != null) {
                imm.showSoftInput(editLabelText, InputMethodManager.SHOW_IMPLICIT);
            }
            addLabelText.setVisibility(View.GONE);
        }
    }

    /**
     * Recursively tints every RadioButton under root with contrastedColor and sets its font and a
     * text color that depends on its checked state. It also gives each RadioGroupPlus its checked
     * and unchecked text colors. Only buttons that exist at call time are themed, so buildLayout
     * styles the buttons it adds itself.
     */
    public void findRadioButtons(ViewGroup root){
        for (int i = 0; i < root.getChildCount(); i++){
            View view = root.getChildAt(i);
            if (view instanceof RadioButton){
                view.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
                ((RadioButton) view).setTypeface(FontManager.getFont(getContext(), 9));
                ((RadioButton) view).setTextColor(((RadioButton) view).isChecked() ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
            }
            if(view instanceof RadioGroupPlus) {
                ((RadioGroupPlus) view).setUncheckedTextColor(ThemeManager.getTextOnBackgroundPrimary());
                ((RadioGroupPlus) view).setCheckedTextColor(ThemeManager.getTextOnColorPrimary());
            }
            // If the view is a group, pass it recursively through to
            // keep on searching
            if (view instanceof ViewGroup) findRadioButtons((ViewGroup) view);
        }
    }

    /**
     * Keeps the host as mContext only when it is a CACompatActivity, leaving it null otherwise,
     * and throws a RuntimeException unless the host implements the nested
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof CACompatActivity) {
            mContext = (CACompatActivity) context;
        }
        if (context instanceof OnFragmentInteractionListener) {
        } else {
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
     * Listener callback registered through TagDataHandler.addListener and also called directly
     * after local edits; it applies the stored selections again and reloads the label list.
     */
    @Override
    public void tagDataUpdated() {
        makeSelection();
        labels.setData(number);
    }

    /**
     * Rebuilds the gender buttons and, when a relationship type is checked, the subtype buttons
     * for that type, with fresh generated view ids and fresh id maps. Gender buttons are rebuilt
     * even when no type is checked. The relationship type is published only when the change did
     * not come from makeSelection.
     */
    private void buildLayout() {
        relationshipSubtypeLayout.removeAllViewsInLayout();
        genderLayout.removeAllViewsInLayout();

        String type = getCurType();
        idToPair = new ArrayMap<>();
        idToGender = new ArrayMap<>();

        keyToId = new ArrayMap<>();
        genderToId = new ArrayMap<>();

        List<Pair<String, String>> genders = TagDataHandler.getGenders();
        for(int i = 0; i < genders.size(); i++) {

                LayoutInflater inflater = getLayoutInflater();
                View relationshipSubtype = inflater.inflate(R.layout.radio_button_subtype, null);
                View btn = relationshipSubtype.findViewById(R.id.radio_btn);
                btn.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
                RadioButton radioButton = (RadioButton) btn;
                // Capitalizes the first letter of the display name, so "abc" becomes "Abc"; the
                // name needs at least one character for substring(0, 1).
                radioButton.setText(
                        genders.get(i).second.
                                substring(0, 1).toUpperCase() + genders.get(i).second.substring(1)
                        );
                radioButton.setTypeface(FontManager.getFont(getContext(), 9));
                genderLayout.addView(relationshipSubtype);
                // generateId must run before the btn.getId() call below, because it assigns the id
                // that idToGender is keyed by; both maps then share one id per button.
                genderToId.put(genders.get(i).first, generateId(btn));

            idToGender.put(btn.getId(), genders.get(i));

        }

        genderLayout.invalidate();
        genderGroup.updateViews(genderLayout);


        // Without a checked type there are no subtypes, so the subtype layout stays empty after
        // the removal above.
        if(relationshipTypeGroup.getCheckedRadioButtonId() == -1) return;
        if(type.isEmpty()) return;

        List<Pair<String, String>> subtypes = TagDataHandler.getRelationshipSubtypes(type);
        for(int i = 0; i < subtypes.size(); i++) {

            LayoutInflater inflater = getLayoutInflater();
            View relationshipSubtype = inflater.inflate(R.layout.radio_button_subtype, null);
            View btn = relationshipSubtype.findViewById(R.id.radio_btn);
            btn.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
            RadioButton radioButton = (RadioButton) btn;
            radioButton.setText(
                    subtypes.get(i).second.
                            substring(0, 1).toUpperCase() + subtypes.get(i).second.substring(1)
                            );
            radioButton.setTypeface(FontManager.getFont(getContext(), 9));
            relationshipSubtypeLayout.addView(relationshipSubtype);
            // Same ordering as for genders: generateId assigns the id before keyToId reads it with
            // getId.
            idToPair.put(generateId(btn), subtypes.get(i));
            keyToId.put(subtypes.get(i).first, btn.getId());
        }

        relationshipSubtypeLayout.invalidate();
        relationshipSubtypeGroup.updateViews(relationshipSubtypeLayout);

        // Publishing only outside autoSelect means a type the user picks is stored, while the
        // check that makeSelection makes is not sent back out.
        if(!autoSelect) {
            if (getCurType().isEmpty()) return;
            TagDataHandler.publishValues(new Pair<>("relation_status", getCurType()));
        }

    }
    /**
     * Gives the view a fresh unique id from View.generateViewId and returns it boxed for use in
     * the id maps.
     */
    private static Integer generateId(View view) {
        final int id = View.generateViewId();
        view.setId(id);
        return id;
    }

    /**
     * Reads the stored relationship type and subtype, their timestamps, and the gender and age for
     * number, then sets the controls to match, with autoSelect raised so no listener publishes.
     * Zero timestamps leave the date labels unchanged, and null or empty values clear the matching
     * group. The type is selected before the subtype because selecting a type rebuilds the subtype
     * buttons and keyToId.
     */
    public void makeSelection() {
        autoSelect = true;

        ContactsDatabase db = new ContactsDatabase(getContext());

        if(number == null) return;
        if(number.isEmpty()) return;

        String relationStatus = TagDataHandler.getValueForKey("relation_status", number);
        long relationStatusTimestamp = TagDataHandler.getTimestampEventForKey(
                "relation_status", number, true
        );

        String relationSubtype = TagDataHandler.getValueForKey(
                "relation_status_subtype", number
        );
        long relationSubtypeTimestamp = TagDataHandler.getTimestampEventForKey(
                "relation_status_subtype", number, true
        );

        List<Pair<String, String>> subtypes = null;

        String gender = TagDataHandler.getValueForKey("gender", number);
        String age = TagDataHandler.getValueForKey("age", number);

        Calendar calendar = Calendar.getInstance();
        // One Calendar serves both timestamps; each is formatted before the next one overwrites
        // it.
        if(relationStatusTimestamp != 0) {
            calendar.setTimeInMillis(relationStatusTimestamp);
            addDateTimeRelationType.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, calendar));
        }
        if(relationSubtypeTimestamp != 0) {
            calendar.setTimeInMillis(relationSubtypeTimestamp);
            addDateTimeRelationSubtype.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, calendar));
        }

        if(relationStatus != null) {
            if(!relationStatus.isEmpty()) {
                subtypes = TagDataHandler.getRelationshipSubtypes(relationStatus);
                selectRelationshipType(relationStatus);
                if(relationSubtype != null) {
                    if(!relationSubtype.isEmpty()) {
                        selectSubtype(relationSubtype);
                    } else {
                        relationshipSubtypeGroup.clearCheck();
                    }
                } else {
                    relationshipSubtypeGroup.clearCheck();
                }
            } else {
                relationshipTypeGroup.clearCheck();
                relationshipSubtypeGroup.clearCheck();
            }
        } else {
            relationshipTypeGroup.clearCheck();
            relationshipSubtypeGroup.clearCheck();
        }

        if(gender != null) {
            if (!gender.isEmpty()) {
                selectGender(gender);
            } else {
                genderGroup.clearCheck();
            }
        } else {
            genderGroup.clearCheck();
        }

        if(age != null) {
            if(!age.isEmpty()) {
                // Turns the stored age back into slider progress, so "25" gives 12; the value must
                // parse as an integer.
                ageBar.setProgress(Integer.parseInt(age) - 13);
            }
        }
        autoSelect = false;
    }

    /**
     * Checks the subtype button for the key. If keyToId has no entry, the layout is rebuilt and
     * the lookup retried once, and a key that is still unknown checks nothing.
     */
    private void selectSubtype(String subtype) {
        Integer subtypeId = keyToId.get(subtype);
        if(subtypeId != null) {
            relationshipSubtypeGroup.check(subtypeId);
        } else {
            buildLayout();
            Integer newId = keyToId.get(subtype);
            if(newId != null) {
                relationshipSubtypeGroup.check(newId);
            }
        }
    }

    /**
     * Checks the type button, or clears the group for an unknown type, then rebuilds the layout;
     * the explicit buildLayout call runs whether or not checking the group fired its listener.
     */
    public void selectRelationshipType(String type) {
        int selection = getTypeId(type);
        if(selection != 0) {
            relationshipTypeGroup.check(selection);
        } else {
            relationshipTypeGroup.clearCheck();
        }
        buildLayout();
    }

    /**
     * Checks the gender button for the key, or clears the group when the key has no button.
     */
    private void selectGender(String gender) {
        Integer genderId = genderToId.get(gender);
        if(genderId != null) {
            genderGroup.check(genderId);
        } else {
        genderGroup.clearCheck();
        }
    }

    /**
     * Maps a stored type key to its fixed button id, the inverse of getCurType; 0 marks an unknown
     * key and makes selectRelationshipType clear the group.
     */
    private int getTypeId(String type) {
        switch (type) {
            case "romantic":
                return R.id.romantic_btn;
            case "business":
                return R.id.business_btn;
            case "professional":
                return R.id.professional_btn;
            case "family":
                return R.id.family_btn;
            case "friend":
                return R.id.friend_btn;
            default:
                return 0;
        }
    }

    /**
     * Returns the key for the checked type button, or "" when no button is checked or the id is
     * not one of the five known ones.
     */
    private String getCurType() {
        if(relationshipTypeGroup.getCheckedRadioButtonId() == -1) return "";
        View activeRadio = relationshipTypeLayout.findViewById(relationshipTypeGroup.getCheckedRadioButtonId());
        switch (activeRadio.getId()) {
            case R.id.romantic_btn:
                return "romantic";
            case R.id.business_btn:
                return "business";
            case R.id.professional_btn:
                return "professional";
            case R.id.family_btn:
                return "family";
            case R.id.friend_btn:
                return "friend";
        }

        return "";
    }

    /**
     * Runs the external dismiss listener first, then the DialogFragment dismissal.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    /**
     * Marker interface the host activity must implement for onAttach to accept it; it declares no
     * methods.
     */
    public interface OnFragmentInteractionListener {
    }
}
