/*
 * Robolectric test of phone-number login against StandInServer in PAUSED looper mode, where
 * main-looper tasks run only when idle() is called. waitFor and waitUntil therefore poll up to 100
 * times, 50 ms apart (about 5 seconds), sleeping so background work can advance and idling the
 * main looper each round. They never fail on timeout, so the assertions that follow report it. The
 * test enters a number, reads the code the server stored for it, tries a wrong code and then the
 * right one, and checks the saved account data.
 */
package com.zenrilor.messaging.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.MeiCredentials;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import standin.StandInServer;

/** Logging in with a phone number: the code the server made for it logs the user in; a wrong one does not. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginActivityTest {

    @Test
    public void theCodeSentToTheNumberLogsTheUserIn() throws Exception {
        StandInServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_country)).setText("44");
        ((EditText) login.findViewById(R.id.input_number)).setText("7700 900123");
        // The checkbox is ticked before login is pressed; the flow only goes on to sending a code
        // with it set.
        login.findViewById(R.id.checkBox).performClick();
        login.findViewById(R.id.btn_login).performClick();
        // Country 44 and "7700 900123" reach the server as the code key for +447700900123, with no
        // spaces.
        List<String> codes = waitFor("login_code:+447700900123");
        waitUntil(() -> login.findViewById(R.id.input_layout_verification_code).getVisibility() == android.view.View.VISIBLE);

        ((EditText) login.findViewById(R.id.verification_code)).setText("000000".equals(codes.get(0)) ? "111111" : "000000");
        login.findViewById(R.id.btn_login).performClick();
        // The progress bar hiding marks the end of the refused attempt, after which the user must
        // still be logged out.
        waitUntil(() -> login.findViewById(R.id.login_progress_bar).getVisibility() != android.view.View.VISIBLE);
        assertFalse(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));

        ((EditText) login.findViewById(R.id.verification_code)).setText(codes.get(0));
        login.findViewById(R.id.btn_login).performClick();
        // Finishing the activity marks a successful login.
        waitUntil(login::isFinishing);
        assertTrue(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));
        assertTrue(MeiCredentials.areUsable());
        assertEquals("+447700900123", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
        ContactsDatabase db = new ContactsDatabase(login);
        CUser me = db.getMyActiveUserInfo();
        assertEquals(me.getUserID(), db.getMyActiveUserID());
        // The server's key list for this user id must contain the API key saved locally.
        assertTrue(StandInServer.get("api_key:" + me.getUserID()).contains(me.getApiKey()));
        // The national form keeps the trunk 0 in place of +44 and drops the spaces.
        assertEquals("07700900123", CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER));
    }

    /**
     * Returns the server's list for the key, which is still empty if nothing arrived within the
     * wait.
     */
    private static List<String> waitFor(String key) throws InterruptedException {
        for (int i = 0; i < 100 && StandInServer.get(key).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs main-thread work that follows the server write, such as showing the
        // code field.
        shadowOf(Looper.getMainLooper()).idle();
        return StandInServer.get(key);
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
