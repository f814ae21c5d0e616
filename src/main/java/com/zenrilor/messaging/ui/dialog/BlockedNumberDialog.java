/*
 * Shows the numbers that are blocked ahead of any conversation, sorted, with a phone field under
 * them to add one. The numbers come from default shared preferences through
 * BlockedConversationHelper. A tap unblocks the number and refreshes the list in place, which
 * leaves the dialog open. The Block button saves the typed number, and CADialog then closes the
 * dialog.
 */
package com.zenrilor.messaging.ui.dialog;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenrilor.R;
import com.zenrilor.messaging.common.BlockedConversationHelper;
import androidx.preference.PreferenceManager;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.MAEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The numbers blocked before any conversation with them exists: the list of them (a tap unblocks
 * one) and a field to block another.
 */
public class BlockedNumberDialog {

    public static void showDialog(CACompatActivity context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The adapter below shows this very list object, so refilling it later changes what is
        // shown.
        List<String> numbers = sorted(prefs);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, numbers);
        list.setAdapter(adapter);
        // The tapped number is read before the list is cleared, so position still points at the
        // right entry.
        list.setOnItemClickListener((parent, view, position, id) -> {
            BlockedConversationHelper.unblockFutureConversation(prefs, numbers.get(position));
            numbers.clear();
            // The list is reloaded from preferences rather than having one entry removed, so it
            // follows whatever the helper stored.
            numbers.addAll(sorted(prefs));
            // Without this notice the ListView would keep drawing the old rows.
            adapter.notifyDataSetChanged();
        });
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MAEditText input = new MAEditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.blocked_number_hint);
        layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new CADialog()
                .setContext(context)
                .setTitle(R.string.pref_block_future)
                .setMessage(R.string.blocked_numbers_message)
                .setCustomView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.block, v -> {
                    // Surrounding spaces are dropped, and empty or missing input blocks nothing.
                    // The list is not refreshed, because CADialog closes after this listener runs.
                    String number = input.getText() == null ? "" : input.getText().toString().trim();
                    if (!number.isEmpty()) BlockedConversationHelper.blockFutureConversation(prefs, number);
                })
                .show();
    }

    private static List<String> sorted(SharedPreferences prefs) {
        // Copied into a new list so that sorting never touches the helper's collection.
        List<String> numbers = new ArrayList<>(BlockedConversationHelper.getFutureBlockedNumbers(prefs));
        Collections.sort(numbers);
        return numbers;
    }
}
