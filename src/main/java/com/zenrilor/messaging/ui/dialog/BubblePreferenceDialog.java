/*
 * Lists the bubble styles, each drawn inside a preview bubble, in a CADialog, and saves the tapped
 * style's value to preferences. The display names and the stored values come from two array
 * resources matched by index. The list is a custom view and not a CADialog list, so the tap
 * handler closes the dialog itself.
 */
package com.zenrilor.messaging.ui.dialog;

import android.widget.ListView;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.adapter.BubbleListAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * Lets the user pick the bubble style of the conversation screen; each style is listed inside a
 * preview of its own bubble. The choice is stored under CAPreference.BUBBLES_STYLE.
 */
public class BubblePreferenceDialog {

    /** The values of CAPreference.BUBBLES_STYLE, in the order of R.array.BubbleTypes. */
    public static final String BUBBLE_NEW_STYLE = "colored";
    public static final String BUBBLE_CLASSIC_STYLE = "classic";
    public static final String BUBBLE_WHATSAPP_STYLE = "whatsapp";
    public static final String BUBBLE_NONE_STYLE = "none";

    private CACompatActivity mContext;

    public BubblePreferenceDialog setContext(CACompatActivity context) {
        mContext = context;
        return this;
    }

    public void show() {
        final String[] names = mContext.getResources().getStringArray(R.array.BubbleNames);
        // types[i] is the stored value for names[i]; if the arrays differ in length, a tap past
        // the end of types throws.
        final String[] types = mContext.getResources().getStringArray(R.array.BubbleTypes);
        ListView list = new ListView(mContext);
        list.setDivider(null);
        list.setAdapter(new BubbleListAdapter(mContext, names));
        // The dialog is built before the click handler so that the handler can close it.
        final CADialog dialog = new CADialog()
                .setContext(mContext)
                .setTitle(R.string.pref_bubbles)
                .setCustomView(list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The value is saved at once. There is no confirm step, and Cancel only closes the
            // dialog.
            CAPreferences.setString(CAPreference.BUBBLES_STYLE, types[position]);
            dialog.dismiss();
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }
}
