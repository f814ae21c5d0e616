package com.zenrilor.messaging.crushh.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.github.mikephil.charting.charts.LineChart;
import com.zenrilor.PartCTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** E1: a contact's details screen draws the conversation's days from the uploaded log. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    @Test
    public void theGraphsShowOneBalancePointPerDayOfTheConversation() {
        StandInServer.start();
        PartCTestingKt.signIn("details-user");
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+16502531111");
        CAPreferences.setString(CAPreference.ISO_COUNTRY_CODE, "us");
        StandInServer.put("number_of:details-user", "+16502531111");
        long day = 24L * 3600 * 1000;
        StandInServer.put("history:+16502531111", (20_000 * day + 10) + "|+16502530000|2");
        StandInServer.put("history:+16502531111", (20_000 * day + 20) + "|+16502530000|1");
        StandInServer.put("history:+16502531111", (20_001 * day + 10) + "|+16502530000|1");
        StandInServer.put("history:+16502531111", (20_001 * day + 10) + "|+14155550000|1");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                .putExtra("EXTRA_CONTACT_NUMBER", "+16502530000");
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        HistoryView graphs = activity.findViewById(R.id.graphs_view);
        LineChart balance = graphs.findViewById(R.id.chart);
        PartCTestingKt.awaitMain(5000, () -> balance.getXValCount() == 2);
        assertFalse(graphs.isUser());
        // day one: one message each way (balanced, on the zero line); day two: only theirs
        assertEquals(0f, balance.getData().getDataSetByIndex(0).getYMin(), 0.01f);
        assertEquals(1f, balance.getData().getDataSetByIndex(0).getYMax(), 0.01f);
    }
}
