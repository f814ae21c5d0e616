package com.zenrilor.personality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalityDetailsEditActivityTest {

    /** The pager's page whose view with the given id shows the given text. */
    private static View page(ViewGroup pager, int id, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView view = pager.getChildAt(i).findViewById(id);
            if (view != null && text.contentEquals(view.getText())) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shows " + text);
    }

    /** Taps the gauge of trait 1 (openness) on the personality screen; the editor it opens. */
    private static Intent tapOpenness(PersonalityDetailsActivity details) {
        PersonalityView traits = details.findViewById(R.id.personality_view);
        traits.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, traits.trait1Rect.centerX(), traits.trait1Rect.bottom, 0));
        return shadowOf(details).getNextStartedActivityForResult().intent;
    }

    /** The personality screen shows the user's traits; one tapped is edited, uploaded and shown changed. */
    @Test
    public void aTraitEditedFromThePersonalityScreenIsUploadedAndShownChanged() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("editor");
        ThemeManager.init(RuntimeEnvironment.getApplication());
        String profile = "{\"personality\":{\"personality\":{\"big5_openness\":0.2,\"big5_conscientiousness\":0.6}}}";
        StandInServer.put("personality:editor", profile);
        PersonalityDetailsActivity details = Robolectric.buildActivity(PersonalityDetailsActivity.class,
                new Intent().putExtra("myData", profile)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = tapOpenness(details);
        assertEquals(0, edit.getIntExtra("traitId", -1));
        assertEquals(0.2, new JSONObject(edit.getStringExtra("myData")).getDouble("big5_openness"), 1e-9);

        PersonalityDetailsEditActivity activity = Robolectric.buildActivity(PersonalityDetailsEditActivity.class, edit).setup().get();
        ViewGroup pager = activity.findViewById(R.id.pager);
        SeekBar openness = page(pager, R.id.PD_main_title, activity.getString(R.string.openness_title)).findViewById(R.id.PD_main_seekbar);
        openness.setProgress(75);
        shadowOf(openness).getOnSeekBarChangeListener().onStopTrackingTouch(openness);
        page(pager, R.id.right_button, activity.getString(R.string.submit)).findViewById(R.id.right_button).performClick();
        AppTestingKt.awaitMain(5000, () -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        List<String> uploaded = StandInServer.get("personality:editor");
        assertEquals(0.75, new JSONObject(uploaded.get(uploaded.size() - 1)).getJSONObject("personality")
                .getJSONObject("personality").getDouble("big5_openness"), 1e-9);

        shadowOf(details).receiveResult(edit, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(0.75, new JSONObject(tapOpenness(details).getStringExtra("myData")).getDouble("big5_openness"), 1e-9);
    }

    /** The user's top traits are the five facets farthest from the midpoint, a very low one first, not the first five declared. */
    @Test
    public void myTopTraitsAreTheFiveMostPronouncedFacets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject scores = new JSONObject();
        for (String trait : "agreeableness conscientiousness extraversion neuroticism openness".split(" ")) scores.put("big5_" + trait, 0.5);
        for (String facet : ("achievement_striving activity_level adventurousness altruism anger anxiety artistic_interests assertiveness cautiousness cheerfulness cooperation depression dutifulness emotionality excitement_seeking friendliness gregariousness imagination immoderation intellect liberalism modesty morality orderliness self_consciousness self_discipline self_efficacy sympathy trust vulnerability").split(" "))
            scores.put("facet_" + facet, 0.5);
        scores.put("facet_modesty", 0.02).put("facet_trust", 0.95).put("facet_sympathy", 0.9).put("facet_morality", 0.85).put("facet_imagination", 0.8);
        CAPreferences.setString(CAPreference.PERSONALITY_DATA, new JSONObject().put("personality", new JSONObject().put("personality", scores)).toString());
        assertEquals(Arrays.asList(app.getString(R.string.agreeableness_modesty_l), app.getString(R.string.agreeableness_trust_h),
                app.getString(R.string.agreeableness_sympathy_h), app.getString(R.string.agreeableness_morality_h), app.getString(R.string.openness_imagination_h)),
                new PersonalityHelper().getMyTopTraitsPersonality(app));
    }
}
