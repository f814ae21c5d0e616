/*
 * Compares the user's stored personality facet scores with a friend's scores passed in the
 * launching Intent, showing the average similarity on a meter and up to five shared traits as
 * text. onCreate themes the views and reads the extras; only for friend data does it run
 * calculateCompatibility, then it decides on the token balance display and on charging the
 * request. calculateCompatibility parses both JSON payloads, fills and sorts the trait lists,
 * words the top traits through addValues and saves the truncated similarity under the friend's id.
 * onBackPressed returns a result code reflecting whether a charge was requested.
 */
package com.zenrilor.personality;

import static com.zenrilor.messaging.enums.CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES;
import static com.zenrilor.messaging.enums.CAPreference.IS_CURRENT_SUBSCRIBER;
import static com.zenrilor.messaging.enums.CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE;
import static com.zenrilor.messaging.enums.CAPreference.MEI_DATA_LOGGED_IN;
import static com.zenrilor.messaging.enums.CAPreference.MESSAGING_STREAM;
import static com.zenrilor.messaging.enums.CAPreference.PERSONALITY_DATA;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that shows how closely the user's facet scores match one friend's; all computed state
 * lives in the fields below and is filled once, from onCreate.
 */
public class CompatibilityActivity extends CACompatActivity {

    /**
     * Log tag for the per-facet trace written during calculateCompatibility.
     */
    private static String TAG = "CompatibilityActivity";
    SharedPreferences sharedPreferences;
    /**
     * Meter that receives the average similarity as a whole percent, together with a fixed
     * caption.
     */
    MeterView meterView;
    CATextView text;
    /**
     * Shows the friend's first name, styled with the theme color and the same lightened glow as
     * text.
     */
    CATextView textcr;
    ImageView PersonalityImage;
    /**
     * Five slots for the highest-ranked shared traits; slots beyond the number of shared traits
     * keep their layout text.
     */
    CATextView[] characterTV;
    ImageView compatibilityImage;
    /**
     * Set from the "isFriendsData" extra; when false no comparison is made and only a toast is
     * shown.
     */
    private boolean isFriendsData;
    /**
     * Friend's user id from the "friendsUserId" extra, 0 when the extra is absent; used as the key
     * when the similarity is saved.
     */
    private int friendUserId;

    @BindView(R.id.root)
    View mRoot;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.title)
    CATextView title;

    private String friendsName;
    /**
     * Set from the "shouldUpdateTransaction" extra; it drives both the charge in onCreate and the
     * result code returned in onBackPressed.
     */
    private boolean shouldUpdateTransaction = false;

    /**
     * Facet keys read from both JSON objects; entry i must match display name i in characterTexts,
     * since the loop indexes both arrays with the same i (30 entries each).
     */
    private String[] characterkeys = new String[]{
            "facet_achievement_striving", "facet_activity_level", "facet_adventurousness", "facet_altruism",
            "facet_anger", "facet_anxiety", "facet_artistic_interests", "facet_assertiveness",
            "facet_cautiousness", "facet_cheerfulness", "facet_cooperation", "facet_depression",
            "facet_dutifulness", "facet_emotionality", "facet_excitement_seeking", "facet_friendliness",
            "facet_gregariousness", "facet_imagination", "facet_immoderation", "facet_intellect",
            "facet_liberalism", "facet_modesty", "facet_morality", "facet_orderliness",
            "facet_self_consciousness", "facet_self_discipline", "facet_self_efficacy", "facet_sympathy",
            "facet_trust", "facet_vulnerability"};

    /**
     * Display names that also serve as the keys in the switch in addValues, so their spelling must
     * match the case labels exactly.
     */
    private String[] characterTexts = new String[]{
            "Achievement Striving", "Activity Level", "Adventurousness", "Altruism", "Anger", "Anxiety",
            "Artistic Interests", "Assertiveness", "Cautiousness", "Cheerfulness", "Cooperation", "Depression",
            "Dutifulness", "Emotionality", "Excitement Seeking", "Friendliness", "Gregariousness", "Imagination",
            "Immoderation", "Intellect", "Liberalism", "Modesty", "Morality", "Orderliness", "Self Consciousness",
            "Self Discipline", "Self Efficacy", "Sympathy", "Trust", "Vulnerability"};

    /**
     * Per-facet raw scores for each side, appended in facet order; nothing clears these lists, so
     * they hold a single comparison only because calculateCompatibility runs once per onCreate.
     */
    private List<Pair<String, Double>> myTraitPairs = new ArrayList<>();
    private List<Pair<String, Double>> friendsTraitPairs = new ArrayList<>();
    /**
     * Shared traits only, each paired with its average score as a percent, later sorted so the
     * strongest come first.
     */
    private List<Pair<String, Double>> ScoreTraitPairs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ButterKnife.bind(this);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());

        meterView = findViewById(R.id.meter_view);
        textcr = findViewById(R.id.textcr);
        textcr.setTextColor(ThemeManager.getColor());
        // A shadow with radius 10 and no offset draws a glow in a lighter shade of the theme
        // color; text gets the same treatment.
        textcr.setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));
        text = findViewById(R.id.text);
        text.setTextColor(ThemeManager.getColor());
        text.setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));
        characterTV = new CATextView[5];
        characterTV[0] = findViewById(R.id.text1);
        characterTV[1] = findViewById(R.id.text2);
        characterTV[2] = findViewById(R.id.text3);
        characterTV[3] = findViewById(R.id.text4);
        characterTV[4] = findViewById(R.id.text5);

        Animation animBounce = AnimationUtils.loadAnimation(this, R.anim.scale);

        compatibilityImage = findViewById(R.id.image_comp);
        // SRC_ATOP tints the drawable's visible pixels with the theme color while keeping its
        // transparent areas transparent.
        compatibilityImage.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        PersonalityImage = findViewById(R.id.backButton);
        PersonalityImage.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        // The scale animation from the anim resources is attached to the back image so that it
        // animates on screen.
        PersonalityImage.setAnimation(animBounce);
        PersonalityImage.animate();
        showBackButton(true);

        sharedPreferences = getSharedPreferences("mei", 0);
        isFriendsData = getIntent().getBooleanExtra("isFriendsData", false);
        shouldUpdateTransaction = getIntent().getBooleanExtra("shouldUpdateTransaction", false);
        // Only a friend payload can be compared; without it the user just sees the "cannot
        // calculate" toast, and the meter and trait slots stay as laid out.
        if (isFriendsData) {
            friendsName = getIntent().getStringExtra("friendsName");
            friendUserId = getIntent().getIntExtra("friendsUserId", 0);
            // The user's own data comes from the PERSONALITY_DATA preference and the friend's from
            // the "friendsData" extra; both are JSON strings that are parsed in
            // calculateCompatibility.
            calculateCompatibility(CAPreferences.getString(PERSONALITY_DATA),
                    getIntent().getStringExtra("friendsData"));
            // Only the first space-separated word of the friend's name is shown, so a two-word
            // name shows just its first word; friendsName must be non-null here or split throws.
            setTitle(getString(R.string.similarity_with_) + friendsName.split(" ")[0]);
            textcr.setText(friendsName.split(" ")[0]);
            Objects.requireNonNull(getSupportActionBar()).
                    setTitle(getString(R.string.similarity_with_) + friendsName.split(" ")[0]);
        } else
            Toast.makeText(this, getString(R.string.cannot_calculate_similarity), Toast.LENGTH_SHORT).show();
        // Crushh - if stats and analytics features are subscribed, IS_WHOLE_DATABASE_UPLOADED_ONCE is true and MEI_DATA_LOGGED_IN is true
        // Messaging - if messaging stream is enabled and MEI_DATA_LOGGED_IN is true
        if ((CAPreferences.getBoolean(MEI_DATA_LOGGED_IN) &&
                CAPreferences.getBoolean(CRUSHH_STATS_ANALYTICS_FEATURES) &&
                CAPreferences.getBoolean(IS_WHOLE_DATABASE_UPLOADED_ONCE))
                ||
                (CAPreferences.getBoolean(MEI_DATA_LOGGED_IN) &&
                        CAPreferences.getBoolean(MESSAGING_STREAM))) {
            showTokenBalance(true, false);
        } else
            showTokenBalance(false, false);

        // Charge the request unless the user is a current subscriber
        if (shouldUpdateTransaction && !CAPreferences.getBoolean(IS_CURRENT_SUBSCRIBER)) {
            // The label passed to the charge depends on whether a friend's data was compared; a
            // current subscriber is never charged, but onBackPressed still returns RESULT_OK.
            updateTransactionBalance(isFriendsData ?
                    "Personality Request Contact Level" :
                    "Personality Request User Level");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.personality, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button goes back; other items are left to the base class.
        int id = item.getItemId();

        // The toolbar's Up arrow is treated like the system back key, so the result code set in
        // onBackPressed applies to it too.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Public handler that takes a View, the shape used by a layout's onClick attribute; it goes
     * through onBackPressed so that the result code is set.
     */
    public void backButton(View view) {
        onBackPressed();
    }

    /**
     * Scores each of the 30 facets and averages them. The user's JSON must nest the facets under
     * personality.personality, while the friend's JSON holds them at the top level, and every
     * facet key must be present as a number. Any JSONException is only printed, which leaves the
     * meter, the trait slots and the saved similarity untouched, although the trait lists may
     * already be partly filled.
     */
    void calculateCompatibility(String myPersonality, String friendPersonality) {
        try {
            JSONObject myData = new JSONObject(myPersonality).
                    getJSONObject("personality").getJSONObject("personality");
            JSONObject friendsData = new JSONObject(friendPersonality);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.my));
            builder.setMessage(myData.toString());

            builder.setTitle(getString(R.string.friends));
            builder.setMessage(friendsData.toString());

            double sum = 0;
            // Facet i is looked up by characterkeys[i] in both objects and labeled with
            // characterTexts[i].
            for (int i = 0; i < characterkeys.length; i++) {
                friendsTraitPairs.add(new Pair<String, Double>(characterkeys[i], friendsData.getDouble(characterkeys[i])));
                // A facet counts as shared only when both scores lie strictly on the same side of
                // 0.5, and its score is the mean times 100. For example, 0.8 and 0.6 give 70, and
                // 0.2 and 0.3 give 25, while a score of exactly 0.5 on either side leaves the
                // facet out.
                myTraitPairs.add(new Pair<String, Double>(characterkeys[i], myData.getDouble(characterkeys[i])));
                // Facets where both sides lie on the same side of 0.5 count as shared traits
                if ((myData.getDouble(characterkeys[i]) < 0.5 && friendsData.getDouble(characterkeys[i]) < 0.5) ||
                        (myData.getDouble(characterkeys[i]) > 0.5 && friendsData.getDouble(characterkeys[i]) > 0.5))
                    ScoreTraitPairs.add(new Pair<String, Double>(characterTexts[i],
                            Math.abs((myData.getDouble(characterkeys[i])
                                    + friendsData.getDouble(characterkeys[i])) / 2) * 100));

                // Debug trace of both raw scores and the facet's similarity percent, computed the
                // same way as the sum step below.
                Log.d(TAG, characterkeys[i] + ": me=" + myData.getDouble(characterkeys[i])
                        + " , friend=" + friendsData.getDouble(characterkeys[i]) +
                        " sum=" + (1 - Math.abs(myData.getDouble(characterkeys[i]) -
                        friendsData.getDouble(characterkeys[i]))) * 100
                );

                // Each facet adds 100 minus its percentage gap; for example, 0.8 and 0.6 add 80.
                // All 30 facets count here, shared or not, so for scores between 0 and 1 the
                // average also lies between 0 and 100.
                sum = sum + ((1 - Math.abs(myData.getDouble(characterkeys[i]) -
                        friendsData.getDouble(characterkeys[i]))) * 100);
            }
            // Average per-facet similarity in percent
            double similarity = sum / characterkeys.length;

            // Sorts the shared traits from the highest compared value to the lowest. A value below
            // 0.5 is mirrored to 1 minus itself before comparing, so percents of 0.5 or more
            // compare as they stand, and 70 is placed before 25.
            Collections.sort(ScoreTraitPairs, new Comparator<Pair<String, Double>>() {
                @Override
                public int compare(Pair<String, Double> pair1, Pair<String, Double> pair2) {
                    Double first = pair1.second < 0.5 ? (1 - pair1.second) : pair1.second;
                    Double second = pair2.second < 0.5 ? (1 - pair2.second) : pair2.second;
                    // The arguments are swapped so that larger values sort first.
                    return Double.compare(second, first);
                }
            });

            builder.setTitle(getString(R.string.score));
            builder.setMessage(ScoreTraitPairs.toString() + "\n AVG=\n" + similarity);
            // The cast truncates, so 79.9 shows as 79; the same truncated value is saved below.
            meterView.setProgress((int) similarity);
            meterView.setText(getApplicationContext().getString(R.string.title_similar));

            // Shows at most five traits, and fewer when fewer facets are shared; an empty list
            // leaves all five slots as laid out.
            for (int i = 0; i < 5 && i < ScoreTraitPairs.size(); i++) {
                // The score is passed as a fraction, for example 0.70 rather than 70.
                addValues(characterTV[i], ScoreTraitPairs.get(i).first, ScoreTraitPairs.get(i).second / 100);
                characterTV[i].setTextColor(ThemeManager.getColor());
                characterTV[i].setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));
            }

            // Saves the whole-percent similarity under friendUserId, which is 0 when the Intent
            // gave no id.
            MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(this);
            mySQLiteHelper.addOrUpdateSimilarity(friendUserId, (int) similarity);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the low or high description string for one facet by its display name. The value is a
     * fraction, and 0.5 or less selects the low text. Shared traits always average strictly below
     * or above 0.5, so 0.25 takes the low text and 0.70 the high one. Each of the 30 names in
     * characterTexts has a case here, and a name with no case leaves tv unchanged.
     */
    private void addValues(final TextView tv, final String key, final double value) {
        switch (key) {
            case "Cheerfulness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.extraversion_cheerfulness_l));
                else
                    tv.setText(getString(R.string.extraversion_cheerfulness_h));
                break;
            case "Intellect":
                if (value <= 0.5)
                    tv.setText(getString(R.string.openness_intellect_l));
                else
                    tv.setText(getString(R.string.openness_intellect_h));
                break;
            case "Cautiousness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.conscientiousness_cautiousness_l));
                else
                    tv.setText(getString(R.string.conscientiousness_cautiousness_h));
                break;
            case "Modesty":
                if (value <= 0.5)
                    tv.setText(getString(R.string.agreeableness_modesty_l));
                else
                    tv.setText(getString(R.string.agreeableness_modesty_h));
                break;
            case "Gregariousness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.extraversion_gregariousness_l));
                else
                    tv.setText(getString(R.string.extraversion_gregariousness_h));
                break;
            case "Liberalism":
                if (value <= 0.5)
                    tv.setText(getString(R.string.openness_liberalism_l));
                else
                    tv.setText(getString(R.string.openness_liberalism_h));
                break;
            case "Self Efficacy":
                if (value <= 0.5)
                    tv.setText(getString(R.string.conscientiousness_self_efficacy_l));
                else
                    tv.setText(getString(R.string.conscientiousness_self_efficacy_h));
                break;
            case "Activity Level":
                if (value <= 0.5)
                    tv.setText(getString(R.string.extraversion_activity_level_l));
                else
                    tv.setText(getString(R.string.extraversion_activity_level_h));
                break;
            case "Dutifulness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.conscientiousness_dutifulness_l));
                else
                    tv.setText(getString(R.string.conscientiousness_dutifulness_h));
                break;
            case "Emotionality":
                if (value <= 0.5)
                    tv.setText(getString(R.string.openness_emotionality_l));
                else
                    tv.setText(getString(R.string.openness_emotionality_h));
                break;
            case "Assertiveness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.extraversion_assertiveness_l));
                else
                    tv.setText(getString(R.string.extraversion_assertiveness_h));
                break;
            case "Imagination":
                if (value <= 0.5)
                    tv.setText(getString(R.string.openness_imagination_l));
                else
                    tv.setText(getString(R.string.openness_imagination_h));
                break;
            case "Vulnerability":
                if (value <= 0.5)
                    tv.setText(getString(R.string.emotional_vulnerability_l));
                else
                    tv.setText(getString(R.string.emotional_vulnerability_h));
                break;
            case "Self Consciousness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.emotional_self_consciousness_l));
                else
                    tv.setText(getString(R.string.emotional_self_consciousness_h));
                break;
            case "Orderliness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.conscientiousness_orderliness_l));
                else
                    tv.setText(getString(R.string.conscientiousness_orderliness_h));
                break;
            case "Morality":
                if (value <= 0.5)
                    tv.setText(getString(R.string.agreeableness_morality_l));
                else
                    tv.setText(getString(R.string.agreeableness_morality_h));
                break;
            case "Anger":
                if (value <= 0.5)
                    tv.setText(getString(R.string.emotional_anger_l));
                else
                    tv.setText(getString(R.string.emotional_anger_h));
                break;
            case "Trust":
                if (value <= 0.5)
                    tv.setText(getString(R.string.agreeableness_trust_l));
                else
                    tv.setText(getString(R.string.agreeableness_trust_h));
                break;
            case "Achievement Striving":
                if (value <= 0.5)
                    tv.setText(getString(R.string.conscientiousness_achievement_striving_l));
                else
                    tv.setText(getString(R.string.conscientiousness_achievement_striving_h));
                break;
            case "Depression":
                if (value <= 0.5)
                    tv.setText(getString(R.string.emotional_depression_l));
                else
                    tv.setText(getString(R.string.emotional_depression_h));
                break;
            case "Self Discipline":
                if (value <= 0.5)
                    tv.setText(getString(R.string.conscientiousness_self_discipline_l));
                else
                    tv.setText(getString(R.string.conscientiousness_self_discipline_h));
                break;
            case "Immoderation":
                if (value <= 0.5)
                    tv.setText(getString(R.string.emotional_immoderation_l));
                else
                    tv.setText(getString(R.string.emotional_immoderation_h));
                break;
            case "Friendliness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.extraversion_friendliness_l));
                else
                    tv.setText(getString(R.string.extraversion_friendliness_h));
                break;
            case "Anxiety":
                if (value <= 0.5)
                    tv.setText(getString(R.string.emotional_anxiety_l));
                else
                    tv.setText(getString(R.string.emotional_anxiety_h));
                break;
            case "Cooperation":
                if (value <= 0.5)
                    tv.setText(getString(R.string.agreeableness_cooperation_l));
                else
                    tv.setText(getString(R.string.agreeableness_cooperation_h));
                break;
            case "Artistic Interests":
                if (value <= 0.5)
                    tv.setText(getString(R.string.openness_artistic_interests_l));
                else
                    tv.setText(getString(R.string.openness_artistic_interests_h));
                break;
            case "Excitement Seeking":
                if (value <= 0.5)
                    tv.setText(getString(R.string.extraversion_excitement_seeking_l));
                else
                    tv.setText(getString(R.string.extraversion_excitement_seeking_h));
                break;
            case "Sympathy":
                if (value <= 0.5)
                    tv.setText(getString(R.string.agreeableness_sympathy_l));
                else
                    tv.setText(getString(R.string.agreeableness_sympathy_h));
                break;
            case "Adventurousness":
                if (value <= 0.5)
                    tv.setText(getString(R.string.openness_adventurousness_l));
                else
                    tv.setText(getString(R.string.openness_adventurousness_h));
                break;
            case "Altruism":
                if (value <= 0.5)
                    tv.setText(getString(R.string.agreeableness_altruism_l));
                else
                    tv.setText(getString(R.string.agreeableness_altruism_h));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller whether a transaction was requested, even when the subscriber check
        // skipped the charge; setResult must run before super.onBackPressed finishes the activity.
        if (shouldUpdateTransaction) setResult(RESULT_OK, new Intent());
        else setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

}
