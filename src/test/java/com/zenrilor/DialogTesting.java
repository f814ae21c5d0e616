/*
 * Clicks a button in the dialog that a FragmentActivity is showing, finding it by the button's
 * string resource. withText searches any view tree depth first and returns the first match in
 * child order. The main looper is idled before the search so a dialog fragment that was just
 * committed is attached. It is idled again after the click so the click's effects run.
 */
package com.zenrilor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


/** Presses a button of the dialog that the screen shows, by its text. */
public final class DialogTesting {
    private DialogTesting() {}

    public static void clickDialogButton(FragmentActivity activity, int text) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // When several dialogs are showing, the last one in the fragment manager's list wins;
            // with none, dialog stays null and the next line throws.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) dialog = (DialogFragment) f;
        }
        withText(dialog.getDialog().getWindow().getDecorView(), activity.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View withText(View v, String text) {
        // contentEquals compares characters, so a Spannable text matches the plain string, which
        // equals() would not.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
