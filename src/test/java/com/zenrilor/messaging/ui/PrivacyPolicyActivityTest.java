/*
 * Opens PrivacyPolicyActivity after the same CAPreferences and ThemeManager setup the app runs at
 * start. It checks that the policy's markup has become plain text in its CATextView: the opening
 * heading and a later section are present, and no raw h3 tag is left.
 */
package com.zenrilor.messaging.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.ui.views.CATextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void showsThePolicyAsTextWithoutItsMarkup() {
        // MessagingApp does these at start
        CAPreferences.init(RuntimeEnvironment.getApplication());
        ThemeManager.init(RuntimeEnvironment.getApplication());
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        String text = ((CATextView) activity.findViewById(R.id.privacy_text)).getText().toString();
        // The whole text is the assertion message, so a failure shows what the view actually held.
        assertTrue(text, text.startsWith("Privacy policy") && text.contains("Deleting your data") && !text.contains("<h3>"));
    }
}
