/*
 * Runs UploadAndStatsService.onHandleWork for one contact and checks both results that follow.
 * First, the conversation log is posted to StandInServer under the user's own number. Second, the
 * contact's Mei alert is fetched and stored in MeiMessagesDBHelper. Before the call the test
 * installs a telephony provider, starts StandInServer, signs in, sets the Mei and stats flags and
 * the own number, stores a logged-in User and makes the app hold the SMS role.
 */
package com.zenrilor.messaging.crushh.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Telephony;

import com.zenrilor.MessagingApp;
import com.zenrilor.AppTestingKt;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.models.User;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The stats service uploads a conversation's log (who wrote when) for the contact's stats, then fetches its Mei alerts. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndStatsServiceTest {

    @Test
    public void aContactsConversationLogIsUploaded() {
        TelephonyTestProvider.install();
        StandInServer.start();
        AppTestingKt.signIn("stats-user");
        Application app = RuntimeEnvironment.getApplication();
        // The Mei login, stats feature and whole-database-uploaded flags are set together with the
        // own number and the logged-in user; these are the conditions the service is run under.
        for (CAPreference p : new CAPreference[]{CAPreference.MEI_DATA_LOGGED_IN, CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES,
                CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE}) CAPreferences.setBoolean(p, true);
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+16502532222");
        CrushhUtils.setLoggedInUser(app, new User());
        RoleManager roles = app.getSystemService(RoleManager.class);
        // The role is registered as available and then as held, so the app appears as the SMS role
        // holder.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        for (int type : new int[]{Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT}) {
            ContentValues sms = new ContentValues();
            sms.put("address", "+16502530000");
            // Inbox is type 1 and sent is type 2, so the inbox message gets date 1000 and the sent
            // one 2000. The first expected log entry, 1000|+16502530000|1, is therefore the inbox
            // message.
            sms.put("date", 1000L * type);
            sms.put("type", type);
            sms.put("body", "hi " + type);
            app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
        }

        UploadAndStatsService service = Robolectric.buildService(UploadAndStatsService.class).create().get();
        service.onHandleWork(new Intent().putExtra("EXTRA_CONTACT_ID", "+16502530000"));
        // Waits up to 5000 ms on the main looper until two entries, one per inserted SMS, are held
        // under the own number's history key.
        AppTestingKt.awaitMain(5000, () -> StandInServer.get("history:+16502532222").size() == 2);
        assertEquals("1000|+16502530000|1", StandInServer.get("history:+16502532222").get(0));
        // then the contact's Mei alert is fetched, under the number the conversation looks it up by
        String contact = CrushhUtils.formatNumberToNational("+16502530000", MessagingApp.getApplication().getDeviceCountryCode());
        AppTestingKt.awaitMain(5000, () -> !MeiMessagesDBHelper.getUnreadMeiMessages(contact, app).isEmpty());
        // One message each way gives the two counts in the text: 1 sent to the contact and 1
        // received back.
        assertEquals("You sent 1 messages to +16502530000 and got 1 back.",
                MeiMessagesDBHelper.getUnreadMeiMessages(contact, app).get(0).getMeiMessageText());
    }
}
