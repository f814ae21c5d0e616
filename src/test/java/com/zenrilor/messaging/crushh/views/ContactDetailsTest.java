package com.zenrilor.messaging.crushh.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.mikephil.charting.charts.LineChart;
import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.ChartActivity;
import com.zenrilor.personality.CompatibilityActivity;
import com.zenrilor.personality.MeterView;
import com.zenrilor.personality.PersonalityDetailsActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** A contact's details screen: the conversation's days from the uploaded log, the similarity with the contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    private static final String CONTACT = "+16502530000";

    /** Signs in as user and opens the details screen of CONTACT. */
    private static ContactDetailsActivity open(String user) {
        StandInServer.start();
        AppTestingKt.signIn(user);
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+16502531111");
        CAPreferences.setString(CAPreference.ISO_COUNTRY_CODE, "us");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                .putExtra("EXTRA_CONTACT_NUMBER", CONTACT);
        return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void theGraphsShowOneBalancePointPerDayOfTheConversation() {
        StandInServer.put("number_of:details-user", "+16502531111");
        long day = 24L * 3600 * 1000;
        StandInServer.put("history:+16502531111", (20_000 * day + 10) + "|+16502530000|2");
        StandInServer.put("history:+16502531111", (20_000 * day + 20) + "|+16502530000|1");
        StandInServer.put("history:+16502531111", (20_001 * day + 10) + "|+16502530000|1");
        StandInServer.put("history:+16502531111", (20_001 * day + 10) + "|+14155550000|1");

        ContactDetailsActivity activity = open("details-user");
        HistoryView graphs = activity.findViewById(R.id.graphs_view);
        LineChart balance = graphs.findViewById(R.id.chart);
        AppTestingKt.awaitMain(5000, () -> balance.getXValCount() == 2);
        assertFalse(graphs.isUser());
        // day one: one message each way (balanced, on the zero line); day two: only theirs
        assertEquals(0f, balance.getData().getDataSetByIndex(0).getYMin(), 0.01f);
        assertEquals(1f, balance.getData().getDataSetByIndex(0).getYMax(), 0.01f);
    }

    private static String personality(double facet) throws Exception {
        JSONObject facets = new JSONObject();
        for (String f : ("achievement_striving activity_level adventurousness altruism anger anxiety artistic_interests "
                + "assertiveness cautiousness cheerfulness cooperation depression dutifulness emotionality excitement_seeking "
                + "friendliness gregariousness imagination immoderation intellect liberalism modesty morality orderliness "
                + "self_consciousness self_discipline self_efficacy sympathy trust vulnerability").split(" ")) {
            facets.put("facet_" + f, facet);
        }
        return new JSONObject().put("personality", new JSONObject().put("personality", facets)).toString();
    }

    /** "similarity" fetches both personalities and the compatibility screen's meter shows how alike they are. */
    @Test
    public void theSimilarityButtonOpensTheCompatibilityMeter() throws Exception {
        StandInServer.put("personality:compat-user", personality(0.75));
        CAPreferences.setString(CAPreference.ISO_COUNTRY_CODE, "us");
        StandInServer.put("personality:compat-user:" + CrushhUtils.formatNumberToNational(CONTACT), personality(0.625));
        ContactDetailsActivity activity = open("compat-user");

        activity.findViewById(R.id.similarity).performClick();
        AppTestingKt.awaitMain(5000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        CompatibilityActivity compatibility = Robolectric.buildActivity(CompatibilityActivity.class, next).setup().get();
        // each facet 0.125 apart: 87.5 % alike, shown as a whole percent
        assertEquals(87, ((MeterView) compatibility.findViewById(R.id.meter_view)).getProgress());
    }

    private static String choices(String key, String... values) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            list.put(new JSONObject().put("tag_order", i).put("tag_str_value", values[i]).put("tag_text", values[i]));
        }
        return new JSONObject().put(key, list).toString();
    }

    /** A relation picked in the tag selector is posted about the contact when the selector is left. */
    @Test
    public void aRelationPickedInTheTagSelectorIsPostedAboutTheContact() throws Exception {
        // the tag choices: genders, (unused), relation types, each type's subtypes
        for (String c : new String[]{choices("tag_choices", "female", "male"), "{}", choices("tag_choices", "friend"),
                new JSONObject().put("tag_categories", new JSONArray().put(new JSONObject(choices("tag_choices", "best friend"))
                        .put("tag_category", "friend"))).toString()}) StandInServer.put("tag_choices", c);
        AppTestingKt.signIn("tag-user");
        UploadUtil.getAllTags(false);
        ContactDetailsActivity activity = open("tag-user");
        AppTestingKt.awaitMain(5000, () -> !TagDataHandler.getRelationshipSubtypes("friend").isEmpty());

        activity.findViewById(R.id.add_tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.friend_btn).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        String key = "contact_info:tag-user:" + EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(CONTACT));
        AppTestingKt.awaitMain(5000, () -> !StandInServer.get(key).isEmpty());
        assertEquals("friend", new JSONObject(StandInServer.get(key).get(0)).getString("relation_status"));
    }

    /** After a rotation recreates the screen, its tag chip still opens the contact's tag selector. */
    @Test
    public void theTagSelectorOpensAfterTheScreenIsRecreated() {
        open("turn-user");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                .putExtra("EXTRA_CONTACT_NUMBER", CONTACT);
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().recreate().get();
        activity.findViewById(R.id.add_tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contact_details_container) instanceof TagSelectorFragment);
    }

    /** A tag selector that was left is told of no later tag change: the views it had stay as they were. */
    @Test
    public void aLeftTagSelectorIsToldOfNoLaterTagChange() {
        ContactDetailsActivity activity = open("left-tag-user");
        activity.findViewById(R.id.add_tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar age = activity.findViewById(R.id.age_bar);
        int shown = age.getProgress();
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        new ContactsDatabase(activity).setAge(CONTACT, 30);
        TagDataHandler.updateListeners();
        assertEquals(shown, age.getProgress());
    }

    /** Going to the tag selector and back leaves the details screen listening for tag changes once, not once more per return. */
    @Test
    public void returningFromTheTagSelectorListensForTagChangesOnce() throws Exception {
        ContactDetailsActivity activity = open("return-tag-user");
        java.lang.reflect.Field listeners = TagDataHandler.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        int listening = ((java.util.List<?>) listeners.get(null)).size();
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.add_tag).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(listening, ((java.util.List<?>) listeners.get(null)).size());
    }

    /** Ask Mei about the contact: the question is charged and Mei's answer, from the uploaded log, shows. */
    @Test
    public void askMeiChargesTheQuestionAndShowsTheAnswer() throws Exception {
        LovesMeActivity mei = askMei("ask-user", "+16502533333", "3 gift");
        mei.findViewById(R.id.heart).performClick();
        TextView answer = awaitAnswer(mei);
        // (the first question the stand-in holds is the one selected; each costs 2)
        assertTrue(answer.getText().toString().endsWith("? 50% of your 2 messages came from them."));
        assertTrue(StandInServer.get("credits:ask-user").get(1).startsWith("-2 ask mei "));
    }

    /** The donut counts up to the answer's percent, and the percentage beside it shows the same. */
    @Test
    public void theDonutAndThePercentageShowTheAnswer() throws Exception {
        LovesMeActivity mei = askMei("donut-user", "+16502537777", "3 gift");
        mei.findViewById(R.id.heart).performClick();
        awaitAnswer(mei);
        assertEquals(50f, ((DonutProgress) mei.findViewById(R.id.v_circle)).getProgress(), 0.01f);
        assertEquals("50", ((TextView) mei.findViewById(R.id.tv_pct)).getText().toString());
    }

    /** A second tap on the heart while the first question is on its way charges the question once. */
    @Test
    public void aSecondTapOnTheHeartChargesTheQuestionOnce() throws Exception {
        LovesMeActivity mei = askMei("twice-user", "+16502535555", "5 gift");
        mei.findViewById(R.id.heart).performClick();
        mei.findViewById(R.id.heart).performClick();
        TextView answer = awaitAnswer(mei);
        // (a second question, had one been sent, is answered meanwhile)
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(answer.getText().length() > 0);
        assertEquals(1, StandInServer.get("credits:twice-user").stream().filter(e -> e.startsWith("-2 ask mei ")).count());
    }

    /**
     * The user's own screen: the graphs show their mood, a tap opens the full screen whose
     * journal lists their notes; "personality" opens their personality from the server.
     */
    @Test
    public void theUsersOwnScreenOpensTheirMoodJournalAndPersonality() throws Exception {
        StandInServer.start();
        StandInServer.put("number_of:journal-user", "+16502534444");
        long day = 24L * 3600 * 1000;
        StandInServer.put("history:+16502534444", (20_000 * day + 10) + "|" + CONTACT + "|2");
        for (String note : new String[]{"A good day", "Tired"}) {
            StandInServer.put("details:+16502534444:me", new JSONObject().put("label", "mood").put("notes", note)
                    .put("value", note.length()).put("details_timestamp", 20_000 * day + note.length()).toString());
        }
        StandInServer.put("personality:journal-user", personality(0.5));
        AppTestingKt.signIn("journal-user");
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+16502534444");
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class).setup().get();
        HistoryView graphs = activity.findViewById(R.id.graphs_view);
        LineChart mood = graphs.findViewById(R.id.chartMood);
        AppTestingKt.awaitMain(5000, () -> graphs.isMood() && mood.getXValCount() == 2);

        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            mood.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        ChartActivity full = Robolectric.buildActivity(ChartActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView journal = full.findViewById(R.id.journal_list);
        assertEquals(2, journal.getAdapter().getItemCount());

        activity.findViewById(R.id.personality).performClick();
        AppTestingKt.awaitMain(5000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PersonalityDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(0.5, new JSONObject(details.getStringExtra("myData")).getJSONObject("personality")
                .getJSONObject("personality").getDouble("facet_trust"), 1e-9);
        Robolectric.buildActivity(PersonalityDetailsActivity.class, details).setup();
    }

    /** Opens Ask Mei from the contact's screen for a signed-in user whose log holds two messages, one each way. */
    private LovesMeActivity askMei(String user, String number, String credits) throws Exception {
        StandInServer.put("number_of:" + user, number);
        StandInServer.put("history:" + number, "1000|" + CONTACT + "|1");
        StandInServer.put("history:" + number, "2000|" + CONTACT + "|2");
        StandInServer.put("credits:" + user, credits);
        for (CAPreference p : new CAPreference[]{CAPreference.MEI_DATA_LOGGED_IN, CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES,
                CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE}) CAPreferences.setBoolean(p, true);
        ContactDetailsActivity details = open(user);

        details.findViewById(R.id.ask_mei).performClick();
        LovesMeActivity mei = Robolectric.buildActivity(LovesMeActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        AppTestingKt.awaitMain(5000, () -> mei.findViewById(R.id.heart).isEnabled());
        return mei;
    }

    private static TextView awaitAnswer(LovesMeActivity mei) throws InterruptedException {
        TextView answer = mei.findViewById(R.id.mei_answer);
        for (int i = 0; i < 100 && answer.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        return answer;
    }
}
