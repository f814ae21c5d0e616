/*
 * Builds one toggle button per label for a phone number's conversation and keeps each button, its
 * optional event date and the label database in step. setData resolves the thread id, then
 * rebuilds the children from the thread's label list, with each pair's boolean as the initial
 * checked state. Checking a toggle stores the label, syncs the thread's label ids in the
 * background, publishes the checked names and offers a dialog that leads to a date picker.
 * Unchecking removes the label, publishes the removed name and hides the date. Every date change
 * ends in adjustTextAlignment, which moves the date text and button padding together.
 */
package com.zenrilor.messaging.ui.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ToggleButton;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LabelToggleView extends FlexboxLayout {

    /**
     * Opened anew by each setData call and shared by all listeners created in that call, including
     * the background sync threads.
     */
    ContactsDatabase db;

    public LabelToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFlexWrap(FlexWrap.WRAP);
        setJustifyContent(JustifyContent.CENTER);
        setFlexDirection(FlexDirection.ROW);
    }

    /**
     * A thread id of -1 makes the method return without touching the existing children, so the
     * previous toggles stay on screen.
     */
    public void setData(String number) {

        long tempThreadId;
        if (number.equals(TagDataHandler.userPhone)) {
            // the user's own number uses a fixed pseudo thread id
            tempThreadId = -10L;
        } else {
            tempThreadId = Utils.getThreadId(getContext(), number);
        }

        if (tempThreadId != -1) {

            // Clears toggles left from an earlier call so repeated calls do not duplicate buttons.
            removeAllViewsInLayout();

            db = new ContactsDatabase(getContext());

            // Effectively final copy so the listeners and threads below can capture the id.
            long finalTempThreadId = tempThreadId;
            for (Pair<Label, Boolean> label : db.getLabelsForThread(tempThreadId, false, true, true)) {

                View v = View.inflate(getContext(), R.layout.label_toggle, null);
                ToggleButton btn = v.findViewById(R.id.toggle_btn);
                btn.setTypeface(FontManager.getFont(getContext(), 9));
                // Passing null disables any text transformation, such as all-caps, so label names
                // show as stored.
                btn.setTransformationMethod(null);
                // On and off text are both the label name, so the caption stays the same in either
                // state.
                btn.setTextOff(label.first.getName());
                btn.setTextOn(label.first.getName());
                btn.setChecked(label.second);
                btn.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                // Checked buttons use the on-color text, unchecked ones the on-background text;
                // the change listener below repeats this on every toggle.
                btn.setTextColor(label.second ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());

                CATextView tvLabel = v.findViewById(R.id.custom_tag_date_event);
                tvLabel.setTextColor(ThemeManager.getTextOnColorPrimary());

                long timestampMillis = TagDataHandler.getTimestampEventForKey(label.first.getName(), number,false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestampMillis);
                tvLabel.setText(DateFormatter.getShortDateTimestamp(getContext(), calendar));
                // A timestamp of 0 means no date is stored for this label, so the date text is
                // hidden.
                tvLabel.setVisibility(timestampMillis != 0 ? View.VISIBLE : View.GONE);

                MarginLayoutParams params = (MarginLayoutParams) tvLabel.getLayoutParams();
                // These defaults are read before the first adjustTextAlignment call, which may
                // zero the top padding; read afterwards, the "default" padding could already be 0.
                // Example: a stock 8px top padding and 4px bottom margin give an active margin of
                // 4px plus 5dp.
                int defaultButtonTopPadding = btn.getPaddingTop();
                int defaultDateTextBottomMargin = params.bottomMargin;
                int activeDateTextBottomMargin = defaultDateTextBottomMargin + Units.dpToPx(v.getContext(), 5);

                adjustTextAlignment(v.getContext(), btn, tvLabel, defaultButtonTopPadding, defaultDateTextBottomMargin, activeDateTextBottomMargin);

                // Starts at the current moment and is reused by this button's picker, so reopening
                // it shows the last chosen day. Only year, month and day are overwritten, so the
                // stored time keeps the hour and minute from when the view was built.
                final Calendar myCalendar = Calendar.getInstance();

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        updateDB();

                    }

                    // Writes the picked time for this label on this thread, republishes the
                    // label's stored events, then reads the value back through TagDataHandler so
                    // the text shows what was published rather than the raw pick.
                    private void updateDB() {
                        db.timeStampLabelThread(finalTempThreadId, label.first.getLabelId(), myCalendar.getTimeInMillis());
                        TagDataHandler.publishTimestampValues(new Pair<>(label.first.getName(), db.getTimestampTagsEvent(number, label.first.getName(),false)));
                        long timeStampMillis = TagDataHandler.getTimestampEventForKey(label.first.getName(), number, false);
                        Calendar itemCalendar = Calendar.getInstance();
                        itemCalendar.setTimeInMillis(timeStampMillis);
                        tvLabel.setText(DateFormatter.getShortDateTimestamp(getContext(), itemCalendar));
                        tvLabel.setVisibility(timeStampMillis != 0 ? View.VISIBLE : View.GONE);
                        tvLabel.setTextColor(ThemeManager.getTextOnColorPrimary());
                        adjustTextAlignment(v.getContext(), btn, tvLabel, defaultButtonTopPadding, defaultDateTextBottomMargin, activeDateTextBottomMargin);
                    }

                };

                btn.setOnCheckedChangeListener((compoundButton, isChecked) -> {

                    if (isChecked) {
                        // The label is written before the sync thread starts, so the thread reads
                        // a list that already contains it.
                        db.labelThread(finalTempThreadId, label.first);
                        new Thread(() -> {
                            // The remote update runs only after the database is marked synced; the
                            // ids are joined with commas, e.g. [3, 7] becomes "3,7", and an empty
                            // list is sent as null.
                            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                List<Long> labelIds = db.getLabelIdsFromThread(finalTempThreadId);
                                String labelsString = null;
                                if (!labelIds.isEmpty()) {
                                    labelsString = TextUtils.join(",", labelIds);
                                }
                                String finalLabelsString = labelsString;
                                DataSource.INSTANCE.updateConversationLabels(getContext(), finalTempThreadId, finalLabelsString);
                            }
                        }).start();
                        // Re-reads the thread's labels and publishes only the checked names, e.g.
                        // "Work,Family".
                        TagDataHandler.publishValues(new Pair<>("custom_tags", parseAllLabels(db.getLabelsForThread(finalTempThreadId, false, true, true), false)));
                        CADialog dialog = new CADialog();
                        // CADialog needs the hosting activity, while the view's context may be a
                        // theme wrapper around it.
                        dialog.setContext(unwrap(getContext()));
                        dialog.setTitle(getContext().getString(R.string.add_date_time_event));
                        dialog.setMessage(getContext().getString(R.string.set_date_event_for_this_tag));
                        dialog.setPositiveButton(getContext().getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                new DatePickerDialog(getContext(), ThemeManager.getDatePickerStyle(ThemeManager.getColor()), dateListener, myCalendar
                                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();

                            }
                        });
                        // A null listener here means declining just closes the dialog, leaving the
                        // label applied without a date.
                        dialog.setNegativeButton(getContext().getString(R.string.no_thanks), null);
                        dialog.show();

                    } else {
                        db.removeLabel(finalTempThreadId, label.first);
                        new Thread(() -> {
                            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                List<Long> labelIds = db.getLabelIdsFromThread(finalTempThreadId);
                                String labelsString = null;
                                if (!labelIds.isEmpty()) {
                                    labelsString = TextUtils.join(",", labelIds);
                                }
                                String finalLabelsString = labelsString;
                                DataSource.INSTANCE.updateConversationLabels(getContext(), finalTempThreadId, finalLabelsString);
                            }
                        }).start();
                        // Unlike the checked branch, only the single removed name is published.
                        TagDataHandler.publishValues(new Pair<>("custom_tags_redacted", label.first.getName()));
                        tvLabel.setVisibility(View.GONE);
                        // Puts back the top padding captured at creation, since a shown date had
                        // set it to 0.
                        btn.setPadding(btn.getPaddingLeft(), defaultButtonTopPadding, btn.getPaddingRight(), btn.getPaddingBottom());
                    }

                    compoundButton.setTextColor(isChecked ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());

                });

                addView(v);
            }
        }
    }

    /**
     * Collects names whose flag equals !removedTags, joined with commas in list order. Example:
     * [(A,true),(B,false)] gives "A" when removedTags is false and "B" when true; no match gives
     * an empty string.
     */
    public static String parseAllLabels(List<Pair<Label, Boolean>> labelsList, boolean removedTags) {
        ArrayList<String> labelNames = new ArrayList<>();

        for (int i = 0; i < labelsList.size(); i++) {
            if (removedTags) {
                if (!labelsList.get(i).second) {
                    labelNames.add(labelsList.get(i).first.getName());
                }
            } else {
                if (labelsList.get(i).second) {
                    labelNames.add(labelsList.get(i).first.getName());
                }
            }

        }

        String labels = TextUtils.join(",", labelNames);

        return labels;
    }

    /**
     * Peels off ContextThemeWrapper layers until the activity is reached; a context that is
     * neither is cast as it is.
     */
    private static CACompatActivity unwrap(Context context) {
        while (!(context instanceof CACompatActivity) && context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        return (CACompatActivity) context;
    }

    /**
     * Keeps the date text on top of the button and switches both between two layouts: with a
     * visible date the button's top padding is 0 and the date's bottom margin is the active value,
     * otherwise both return to the captured defaults.
     */
    private static void adjustTextAlignment(Context context, ToggleButton btn, CATextView tvLabel, int defaultButtonTopPadding, int defaultDateTextBottomMargin, int activeDateTextBottomMargin) {
        tvLabel.bringToFront();
        if (tvLabel.getVisibility() == View.VISIBLE) {
            MarginLayoutParams params = (MarginLayoutParams) tvLabel.getLayoutParams();
            params.bottomMargin = activeDateTextBottomMargin;
            btn.setPadding(btn.getPaddingLeft(), 0, btn.getPaddingRight(), btn.getPaddingBottom());
            btn.invalidate();
            tvLabel.invalidate();
        } else {
            MarginLayoutParams params = (MarginLayoutParams) tvLabel.getLayoutParams();
            params.bottomMargin = defaultDateTextBottomMargin;
            btn.setPadding(btn.getPaddingLeft(), defaultButtonTopPadding, btn.getPaddingRight(), btn.getPaddingBottom());
            btn.invalidate();
            tvLabel.invalidate();
        }
    }

}
