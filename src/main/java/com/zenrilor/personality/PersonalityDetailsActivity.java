/*
 * Shows five animated trait gauges filled from a JSON answer passed in the launching intent, and
 * sends trait taps to an editor screen. The intent extras are the shared state: show and edit both
 * read them, and onActivityResult merges the editor's result extras into this activity's own
 * intent so later reads see the new scores. The gauges start only after the view has been laid
 * out.
 */
package com.zenrilor.personality;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.DecelerateInterpolator;

import com.zenrilor.R;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The personality screen: the five trait gauges of the user's personality ("myData") or, with
 * "isFriendsData", a friend's ("friendsData", "friendsName"), as the server answers it (the scores
 * under personality.personality). A tap on a trait opens PersonalityDetailsEditActivity on that
 * trait's page with the same extras, the scores and "traitId"; the refreshed personality it hands
 * back is shown.
 */
public class PersonalityDetailsActivity extends CACompatActivity implements PersonalityView.MyEventListener {
    private PersonalityView traits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality_details);
        showBackButton(true);
        setTitle(isFriend() ? getIntent().getStringExtra("friendsName") : getString(R.string.personality));
        traits = findViewById(R.id.personality_view);
        traits.setListener(this);
        traits.setTraitAnimationInterpolator(new DecelerateInterpolator());
        // Posted so the animations start once the view has been laid out; the gauge values are set
        // only after the view's own animations have begun.
        traits.post(() -> {
            traits.startBallAnimation();
            traits.start();
            show();
        });
    }

    private boolean isFriend() {
        return getIntent().getBooleanExtra("isFriendsData", false);
    }

    /** The scores of a server answer; none when it holds none. */
    private static JSONObject scores(String personality) {
        try {
            return new JSONObject(personality).getJSONObject("personality").getJSONObject("personality");
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** Grows each gauge to its trait's score, in the editor's page order. */
    private void show() {
        JSONObject scores = scores(getIntent().getStringExtra(isFriend() ? "friendsData" : "myData"));
        // optDouble falls back to 0 for an absent key, so scores holding only
        // {"big5_openness":0.7} fill the first gauge and leave the other four at 0.
        traits.startTrait1(scores.optDouble("big5_openness", 0));
        traits.startTrait2(scores.optDouble("big5_neuroticism", 0));
        traits.startTrait3(scores.optDouble("big5_extraversion", 0));
        traits.startTrait4(scores.optDouble("big5_agreeableness", 0));
        traits.startTrait5(scores.optDouble("big5_conscientiousness", 0));
    }

    /** Opens the editor on the trait's page, handing it the scores it edits. */
    private void edit(int traitId) {
        Intent intent = new Intent(this, PersonalityDetailsEditActivity.class).putExtras(getIntent())
                .putExtra("traitId", traitId);
        // Each extra that is present is replaced by just its inner score object, so the editor
        // gets the scores rather than the whole server answer; absent extras stay absent.
        for (String key : new String[]{"myData", "friendsData"}) {
            if (getIntent().hasExtra(key)) intent.putExtra(key, scores(getIntent().getStringExtra(key)).toString());
        }
        startActivityForResult(intent, Constants.PERSONALITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.PERSONALITY_REQUEST_CODE && resultCode == RESULT_OK
                && data != null && data.hasExtra("myData")) {
            // Merging into getIntent keeps the refreshed data for later show calls and for the
            // next edit, which copies these extras again.
            getIntent().putExtras(data);
            show();
        }
    }

    @Override
    public void onTrait1Touched() {
        edit(0);
    }

    @Override
    public void onTrait2Touched() {
        edit(1);
    }

    @Override
    public void onTrait3Touched() {
        edit(2);
    }

    @Override
    public void onTrait4Touched() {
        edit(3);
    }

    @Override
    public void onTrait5Touched() {
        edit(4);
    }
}
