/*
 * Opens SettingsActivity on the appearance category and drives two preference dialogs. The bubble
 * style list must store its pick in CAPreferences, and the theme colour list must repaint a
 * MainActivity that is already running. Both tests call the fragment's onPreferenceClick directly
 * and then idle the main looper, so the dialog is showing before it is searched.
 */
package com.zenrilor.messaging.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Searches depth-first and returns the first ListView met in child order, or null when the
     * tree has none. The bubble dialog's list is reached this way because only its window's decor
     * view is at hand.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theBubbleStylePickedIsTheOneTheMessageRowsRead() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_CATEGORY, R.xml.settings_appearance);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // SettingsFragment is found by its tag on the platform fragment manager, whereas the
        // bubble dialog below lives on the support fragment manager.
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings_fragment_tag");
        settings.onPreferenceClick(settings.findPreference("pref_key_bubbles"));
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ListView styles = findList(dialog.getDialog().getWindow().getDecorView());
        // Position and id 3 select the fourth row, which the assertion expects to store
        // BUBBLE_NONE_STYLE under BUBBLES_STYLE.
        styles.performItemClick(null, 3, 3);
        assertEquals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, CAPreferences.getString(CAPreference.BUBBLES_STYLE));
    }

    /** A theme colour picked in Appearance reaches the main screen's tab strip at once. */
    @Test
    public void aNewThemeColourRepaintsTheMainScreensTabStrip() {
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        // MainActivity is built before settings open, so the test proves that the colour reaches a
        // screen that is already showing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_CATEGORY, R.xml.settings_appearance);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings_fragment_tag");
        settings.onPreferenceClick(settings.findPreference("pref_key_theme"));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected colour is the value at index 6 of theme_color_values, which matches the row
        // clicked at position 6.
        int green = activity.getResources().getIntArray(R.array.theme_color_values)[6];
        ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        colours.performItemClick(null, 6, 6);
        // Idling again lets the work queued by the click run before the folder_tabs background is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(green, ((ColorDrawable) main.findViewById(R.id.folder_tabs).getBackground()).getColor());
    }
}
