/*
 * One Robolectric test signs a user in through StandInServer, sets two account flags, opens
 * DeleteAccountActivity and confirms deletion in its dialog. It waits for the screen to finish,
 * then checks that the server's "deleted_accounts" list names the user, that the result is
 * RESULT_OK and that both flags were cleared, which shows the local wipe ran after the server
 * call.
 */
package com.zenrilor.messaging.ui.delete_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zenrilor.AppTestingKt;
import com.zenrilor.DialogTesting;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Deleting the Mei account reaches the server, then the local account is wiped and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {

    @Test
    public void aConfirmedDeletionReachesTheServerAndSignsOut() {
        StandInServer.start();
        AppTestingKt.signIn("delete-user");
        // Both flags start true, so reading them as false at the end shows that the wipe reset
        // them.
        CAPreferences.setBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE, true);
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true);
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();

        activity.findViewById(R.id.btn_delete_account).performClick();
        // Confirming in the dialog is what sends the deletion; pressing the button alone only
        // asks.
        DialogTesting.clickDialogButton(activity, R.string.yes);
        // Finishing is the last step of the flow, so the server and preference checks below run
        // only after it.
        AppTestingKt.awaitMain(5000, activity::isFinishing);
        assertTrue(StandInServer.get("deleted_accounts").contains("delete-user"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE));
        assertFalse(CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES));
    }
}
