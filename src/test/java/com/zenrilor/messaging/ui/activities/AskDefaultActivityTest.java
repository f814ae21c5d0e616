/*
 * Follows the default-SMS request. With the welcome marked seen, MainActivity starts
 * AskDefaultActivity for a result. That screen's next button asks RoleManager for the SMS role,
 * and a granted result finishes it with RESULT_OK. The second test uses the skip button, which
 * finishes with RESULT_CANCELED and records the skip in CAPreferences.
 */
package com.zenrilor.messaging.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The main screen asks for the SMS role; granting it, or skipping, ends the request. */
@RunWith(RobolectricTestRunner.class)
public class AskDefaultActivityTest {

    @Test
    public void theMainScreenAsksForTheSmsRoleAndAGrantEndsTheRequest() {
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AskDefaultActivity.class.getName(), ask.intent.getComponent().getClassName());

        // The SMS role must be available on this RoleManager before the next button is clicked,
        // since that click starts the role request.
        RoleManager roles = main.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        AskDefaultActivity asking = Robolectric.buildActivity(AskDefaultActivity.class, ask.intent).setup().get();
        asking.findViewById(R.id.next_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());

        // The role is marked held before the result comes back, so the grant that the result
        // reports agrees with RoleManager's state.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(asking.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(asking).getResultCode());
    }

    @Test
    public void skippingIsRemembered() {
        // The screen is built without the intent from MainActivity and still handles the skip on
        // its own.
        AskDefaultActivity asking = Robolectric.buildActivity(AskDefaultActivity.class).setup().get();
        asking.findViewById(R.id.skip_button).performClick();
        assertTrue(asking.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asking).getResultCode());
        assertTrue(CAPreferences.getBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT));
    }
}
