/*
 * Shows a canned demo personality on one welcome page: a fixed JSON payload is parsed into five
 * big-five scores and thirty facet scores. The big-five values drive a staggered pie chart
 * animation, and the five most extreme facets get low or high descriptions in five text views. The
 * parsed lists are fields shared between extraction and the delayed chart runnables. onCreateView
 * must first bind and color the views in setupViews, then call generateDemoPersonality, which
 * reads compatibilityButton and characterTV. While the pager scrolls, the page also blends the
 * activity's background and indicator tint between the theme colors.
 */
package com.zenrilor.messaging.ui.welcome;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.personality.PersonalityView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A welcome-pager page that also receives scroll offsets through WelcomeScrollListener; its click
 * callback is empty, so it reacts to no clicks.
 */
public class WelcomePersonalityFragment extends BaseWelcomeFragment implements BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {
    /**
     * Log tag for the debug output in onScrollOffsetChanged.
     */
    private final String TAG = "CarouselPersonalityFragment";
    /**
     * Reused for every scroll callback to blend two ARGB colors by a fraction from 0 to 1.
     */
    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();
    /**
     * Offset from the previous scroll callback; it starts at 0 and is compared with the new offset
     * to tell which way it is moving.
     */
    private float lastOffset;
    private CATextView mPersonalityDescription;
    private Unbinder unbinder;
    /**
     * Bound to the main looper so delayed chart calls run on the UI thread; onDestroyView clears
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @BindView(R.id.pie_chart)
    PersonalityView pieChart;

    @BindView(R.id.welcome_personality_title)
    com.zenrilor.messaging.ui.views.CATextView mPersonalityTitle;

    /**
     * Five (big-five key, score) pairs in big5TraitNames order, so index 0 is agreeableness and
     * index 4 is openness; the delayed runnables read indices 0 to 4 directly.
     */
    private List<Pair<String, Double>> traitPairs = new ArrayList<>();
    /**
     * Thirty (display name, score) pairs; generateDemoPersonality sorts this list in place by how
     * far each score lies from 0.5.
     */
    private List<Pair<String, Double>> characterPairs = new ArrayList<>();
    CATextView traitMessageText;

    /**
     * JSON keys of the thirty facets; index i must match index i of characterTexts, because
     * extraction pairs the two arrays by position.
     */
    private String[] characterNames = {
            "facet_achievement_striving", "facet_activity_level", "facet_adventurousness",
            "facet_altruism", "facet_anger", "facet_anxiety", "facet_artistic_interests",
            "facet_assertiveness", "facet_cautiousness", "facet_cheerfulness",
            "facet_cooperation", "facet_depression", "facet_dutifulness", "facet_emotionality",
            "facet_excitement_seeking", "facet_friendliness", "facet_gregariousness", "facet_imagination",
            "facet_immoderation", "facet_intellect", "facet_liberalism", "facet_modesty", "facet_morality",
            "facet_orderliness", "facet_self_consciousness", "facet_self_discipline", "facet_self_efficacy",
            "facet_sympathy", "facet_trust", "facet_vulnerability"
    };


    /**
     * Display names paired by index with characterNames; they must equal the case labels in
     * setText exactly, or that facet falls to the default branch and sets no text.
     */
    private String[] characterTexts = {
            "Achievement Striving", "Activity Level", "Adventurousness",
            "Altruism", "Anger", "Anxiety", "Artistic Interests",
            "Assertiveness", "Cautiousness", "Cheerfulness",
            "Cooperation", "Depression", "Dutifulness", "Emotionality",
            "Excitement Seeking", "Friendliness", "Gregariousness", "Imagination",
            "Immoderation", "Intellect", "Liberalism", "Modesty", "Morality",
            "Orderliness", "Self Consciousness", "Self Discipline", "Self Efficacy",
            "Sympathy", "Trust", "Vulnerability"
    };

    /**
     * The five facet text views, filled in sorted order, so slot 0 gets the most extreme facet.
     */
    CATextView[] characterTV;

    /**
     * Keys read in this order, which fixes the index of each trait in traitPairs.
     */
    private String[] big5TraitNames = {
            "big5_agreeableness",
            "big5_conscientiousness",
            "big5_extraversion",
            "big5_neuroticism",
            "big5_openness"};

    ImageView compatibilityButton;
    private Animation viewIn;
    /**
     * When true, generateDemoPersonality skips the whole chart schedule and the facet text.
     */
    boolean jsonError = false;

    public WelcomePersonalityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending delayed chart runnables before unbinding; a runnable firing after
        // teardown would otherwise touch a view that is no longer part of this page.
        mHandler.removeCallbacksAndMessages(null);
        // Releases the ButterKnife bindings made in onCreateView; after this the bound view fields
        // must not be used.
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_welcome_personality, container, false);

        // Must come before any use of mPersonalityTitle or pieChart, which are only assigned by
        // this bind.
        unbinder = ButterKnife.bind(this, v);

        mPersonalityDescription = (CATextView) v.findViewById(R.id.welcome_personality_description);
        mPersonalityTitle.setTextSize(35F);
        mPersonalityTitle.setSelected(true);
        mPersonalityDescription.setTextSize(18F);
        // Assigns characterTV and compatibilityButton, which the next call reads, so this order
        // must be kept.
        setupViews(v);

        // Parses the demo data and schedules the chart animation on every view creation, so the
        // animation replays each time the view is recreated.
        generateDemoPersonality();
        return v;
    }

    /**
     * In charge of the payload for the demo personality
     */
    private void generateDemoPersonality() {
        // The outer key is unquoted, which org.json's lenient tokenizer accepts. The nested
        // "personality" object holds the 5 big5_ scores and 30 facet_ scores that are read, all
        // between 0 and 1 here; the other sections are parsed but never read.
        String json = "{personality:{\"consumption_preference\":{\"consumption_preferences_automobile_ownership_cost\":0,\"consumption_preferences_automobile_safety\":0,\"consumption_preferences_books_autobiographies\":0,\"consumption_preferences_books_entertainment_magazines\":0,\"consumption_preferences_books_financial_investing\":0,\"consumption_preferences_books_non_fiction\":0,\"consumption_preferences_clothes_comfort\":0,\"consumption_preferences_clothes_quality\":0,\"consumption_preferences_clothes_style\":0,\"consumption_preferences_concerned_environment\":0,\"consumption_preferences_credit_card_payment\":0,\"consumption_preferences_eat_out\":0,\"consumption_preferences_gym_membership\":0,\"consumption_preferences_influence_brand_name\":0,\"consumption_preferences_influence_family_members\":0,\"consumption_preferences_influence_online_ads\":0,\"consumption_preferences_influence_social_media\":0,\"consumption_preferences_influence_utility\":0,\"consumption_preferences_movie_action\":0,\"consumption_preferences_movie_adventure\":0,\"consumption_preferences_movie_documentary\":0,\"consumption_preferences_movie_drama\":0,\"consumption_preferences_movie_historical\":0,\"consumption_preferences_movie_horror\":0,\"consumption_preferences_movie_musical\":0,\"consumption_preferences_movie_romance\":0,\"consumption_preferences_movie_science_fiction\":0,\"consumption_preferences_movie_war\":0,\"consumption_preferences_music_classical\":0,\"consumption_preferences_music_country\":0,\"consumption_preferences_music_hip_hop\":0,\"consumption_preferences_music_latin\":0,\"consumption_preferences_music_live_event\":0,\"consumption_preferences_music_playing\":0,\"consumption_preferences_music_r_b\":0,\"consumption_preferences_music_rap\":0,\"consumption_preferences_music_rock\":0,\"consumption_preferences_outdoor\":0,\"consumption_preferences_read_frequency\":0,\"consumption_preferences_spur_of_moment\":0,\"consumption_preferences_start_business\":0,\"consumption_preferences_volunteer\":0},\"labels\":{\"personality\":{\"facet_achievement_striving\":[\"comfortable with how things are\",\"driven\"],\"facet_activity_level\":[\"laid-back\",\"energetic\"],\"facet_adventurousness\":[\"cautious\",\"adventurous\"],\"facet_altruism\":[\"inwardly-focused\",\"selfless\"],\"facet_anger\":[\"mild-tempered\",\"quick-tempered\"],\"facet_anxiety\":[\"self-assured\",\"prone to worry\"],\"facet_artistic_interests\":[\"practical\",\"artistic\"],\"facet_assertiveness\":[\"reserved\",\"assertive\"],\"facet_cautiousness\":[\"action oriented\",\"cautious\"],\"facet_cheerfulness\":[\"serious\",\"cheerful\"],\"facet_cooperation\":[\"comfortable with confrontation\",\"accommodating\"],\"facet_depression\":[\"content\",\"prone to depression\"],\"facet_dutifulness\":[\"free-spirited\",\"dependable\"],\"facet_emotionality\":[\"emotionally restrained\",\"emotionally attuned\"],\"facet_excitement_seeking\":[\"calm-seeking\",\"thrill-seeking\"],\"facet_friendliness\":[\"private\",\"outgoing\"],\"facet_gregariousness\":[\"independent\",\"sociable\"],\"facet_imagination\":[\"grounded in reality\",\"imaginative\"],\"facet_immoderation\":[\"self-controlled\",\"ok with showing strong desires\"],\"facet_intellect\":[\"concrete\",\"philosophical\"],\"facet_liberalism\":[\"respectful of authority\",\"authority-challenging\"],\"facet_modesty\":[\"self-assured\",\"humble\"],\"facet_morality\":[\"self-determined\",\"concerned with doing the right thing\"],\"facet_orderliness\":[\"spontaneous\",\"organized\"],\"facet_self_consciousness\":[\"confident\",\"self-conscious\"],\"facet_self_discipline\":[\"flighty\",\"willing to commit to things\"],\"facet_self_efficacy\":[\"self-doubting\",\"confident\"],\"facet_sympathy\":[\"self-reliant\",\"empathetic\"],\"facet_trust\":[\"cautious of others\",\"trusting of others\"],\"facet_vulnerability\":[\"calm under pressure\",\"easily stressed\"]}},\"needs\":{\"need_challenge\":0,\"need_closeness\":0,\"need_curiosity\":0,\"need_excitement\":0,\"need_harmony\":0,\"need_ideal\":0,\"need_liberty\":0,\"need_love\":0,\"need_practicality\":0,\"need_self_expression\":0,\"need_stability\":0,\"need_structure\":0},\"personality\":{\"big5_agreeableness\":0.0254805096101922,\"big5_conscientiousness\":0.233744674893498,\"big5_extraversion\":0.424528490569811,\"big5_neuroticism\":0.49154983099662,\"big5_openness\":0.611252225044501,\"facet_achievement_striving\":0.362607252145043,\"facet_activity_level\":0.754855097101942,\"facet_adventurousness\":0.47004940098802,\"facet_altruism\":0.105682113642273,\"facet_anger\":0.918478369567391,\"facet_anxiety\":0.736834736694734,\"facet_artistic_interests\":0.276785535710714,\"facet_assertiveness\":0.690693813876277,\"facet_cautiousness\":0.26512530250605,\"facet_cheerfulness\":0.0619612392247845,\"facet_cooperation\":0.0616412328246565,\"facet_depression\":0.643652873057461,\"facet_dutifulness\":0.173823476469529,\"facet_emotionality\":0.132422648452969,\"facet_excitement_seeking\":0.781435628712574,\"facet_friendliness\":0.352327046540931,\"facet_gregariousness\":0.465729314586292,\"facet_imagination\":0.858737174743495,\"facet_immoderation\":0.648512970259405,\"facet_intellect\":0.769895397907958,\"facet_liberalism\":0.875437508750175,\"facet_modesty\":0.0179203584071681,\"facet_morality\":0.0302606052121042,\"facet_orderliness\":0.426128522570451,\"facet_self_consciousness\":0.71797435948719,\"facet_self_discipline\":0.24872497449949,\"facet_self_efficacy\":0.79627592551851,\"facet_sympathy\":0.181063621272425,\"facet_trust\":0.683393667873358,\"facet_vulnerability\":0.532190643812876},\"values\":{\"value_conservation\":0,\"value_hedonism\":0,\"value_openness_to_change\":0,\"value_self_enhancement\":0,\"value_self_transcendence\":0}}}";
        // Fills traitPairs and characterPairs; on failure traitPairs gets five zero entries so the
        // index reads below still work.
        extractJsonInfo(json);

        pieChart.setContactInitials("CS");
        // The button starts its scale animation only after being made visible.
        compatibilityButton.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.scale);
        compatibilityButton.setAnimation(a);
        compatibilityButton.animate();

        // A two-second fade from transparent to opaque for the chart, running while the traits
        // grow in over 1000 ms each.
        viewIn = new AlphaAnimation(0.0f, 1.0f);
        viewIn.setDuration(2000);

        pieChart.startAnimation(viewIn);
        pieChart.startBallAnimation();
        pieChart.setTraitAnimationTime(1000);

        // All five touch callbacks are empty, so touching a trait segment does nothing on this
        // page.
        pieChart.setListener(new PersonalityView.MyEventListener() {
            @Override
            public void onTrait1Touched() {

            }

            @Override
            public void onTrait2Touched() {

            }

            @Override
            public void onTrait3Touched() {

            }

            @Override
            public void onTrait4Touched() {

            }

            @Override
            public void onTrait5Touched() {

            }
        });

        pieChart.setTraitAnimationInterpolator(new DecelerateInterpolator());

        // When the flag is false, the chart starts at 200 ms and a trait starts every 200 ms after
        // that, from 400 to 1200 ms, each posted on mHandler so onDestroyView can cancel it.
        if(!jsonError) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pieChart.start();
                }
            }, 200);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Segments take traits in reverse of the list order for the first three. With
                    // the demo data, trait1 = openness 0.611 (index 4), trait2 = neuroticism 0.492
                    // (index 3), trait3 = extraversion 0.425 (index 2).
                    pieChart.startTrait1(traitPairs.get(4).second);
                }
            }, 400);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pieChart.startTrait2(traitPairs.get(3).second);
                }
            }, 600);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pieChart.startTrait3(traitPairs.get(2).second);
                }
            }, 800);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Then trait4 = agreeableness 0.025 (index 0) and, at 1200 ms, trait5 =
                    // conscientiousness 0.234 (index 1).
                    pieChart.startTrait4(traitPairs.get(0).second);
                }
            }, 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pieChart.startTrait5(traitPairs.get(1).second);
                }
            }, 1200);

            // Ranks facets by how strongly they lean either way: a score below 0.5 is mirrored to
            // 1 minus the score. For example, Modesty 0.018 ranks as 0.982 and Anger 0.918 stays
            // 0.918. The demo's top five are therefore Modesty, Morality, Cooperation (0.9384),
            // Cheerfulness (0.9380) and Anger.
            Collections.sort(characterPairs, new Comparator<Pair<String, Double>>() {
                @Override
                public int compare(Pair<String, Double> lhs, Pair<String, Double> rhs) {
                    double left;
                    double right;

                    if(lhs.second < 0.5) {
                        left = (1.0 - lhs.second);
                    }
                    else {
                        left = lhs.second;
                    }

                    if(rhs.second < 0.5) {
                        right = (1.0 - rhs.second);
                    }
                    else {
                        right = rhs.second;
                    }
                    // Arguments are reversed so larger distances sort first, giving descending
                    // order; equal distances compare as 0.
                    return Double.compare(right, left);
                }
            });


            // Requires at least five facets before reading indices 0 to 4; with fewer, the text
            // views keep their layout text.
            if (characterPairs.size() > 4) {
                for (int i = 0; i < 5; i++) {
                    // Passes the original unmirrored score, so setText can still tell a low
                    // leaning from a high one.
                    setText(characterTV[i], characterPairs.get(i).first, characterPairs.get(i).second);
                }
            }

        }
    }

    /**
     * Maps a facet display name to its low (_l) or high (_h) string resource and sets it on tv. A
     * name with no matching case leaves tv unchanged.
     */
    private void setText(final TextView tv, final String facet, final double value) {
        switch (facet) {
            case "Achievement Striving":
                // A score of exactly 0.5 counts as low in every case. For example, Anger 0.918
                // gets the high text and Modesty 0.018 gets the low text.
                if(value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_achievement_striving_l));
                }
                else {
                    tv.setText(getString(R.string.conscientiousness_achievement_striving_h));
                }
                break;
            case "Activity Level":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_activity_level_l));
                }
                else {
                    tv.setText(getString(R.string.extraversion_activity_level_h));
                }
                break;
            case "Adventurousness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.openness_adventurousness_l));
                }
                else {
                    tv.setText(getString(R.string.openness_adventurousness_h));
                }
                break;
            case "Altruism":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_altruism_l));
                }
                else {
                    tv.setText(getString(R.string.agreeableness_altruism_h));
                }
                break;
            case "Anger":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.emotional_anger_l));
                }
                else {
                    tv.setText(getString(R.string.emotional_anger_h));
                }
                break;
            case "Anxiety":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.emotional_anxiety_l));
                }
                else {
                    tv.setText(getString(R.string.emotional_anxiety_h));
                }
                break;
            case "Artistic Interests":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.openness_artistic_interests_l));
                }
                else {
                    tv.setText(getString(R.string.openness_artistic_interests_h));
                }
                break;
            case "Assertiveness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_assertiveness_l));
                }
                else {
                    tv.setText(getString(R.string.extraversion_assertiveness_h));
                }
                break;
            case "Cautiousness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_cautiousness_l));
                }
                else {
                    tv.setText(getString(R.string.conscientiousness_cautiousness_h));
                }
                break;
            case "Cheerfulness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_cheerfulness_l));
                }
                else {
                    tv.setText(getString(R.string.extraversion_cheerfulness_h));
                }
                break;
            case "Cooperation":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_cooperation_l));
                }
                else {
                    tv.setText(getString(R.string.agreeableness_cooperation_h));
                }
                break;
            case "Depression":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.emotional_depression_l));
                }
                else {
                    tv.setText(getString(R.string.emotional_depression_h));
                }
                break;
            case "Dutifulness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_dutifulness_l));
                }
                else {
                    tv.setText(getString(R.string.conscientiousness_dutifulness_h));
                }
                break;
            case "Emotionality":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.openness_emotionality_l));
                }
                else {
                    tv.setText(getString(R.string.openness_emotionality_h));
                }
                break;
            case "Excitement Seeking":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_excitement_seeking_l));
                }
                else {
                    tv.setText(getString(R.string.extraversion_excitement_seeking_h));
                }
                break;
            case "Friendliness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_friendliness_l));
                }
                else {
                    tv.setText(getString(R.string.extraversion_friendliness_h));
                }
                break;
            case "Gregariousness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_gregariousness_l));
                }
                else {
                    tv.setText(getString(R.string.extraversion_gregariousness_h));
                }
                break;
            case "Imagination":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.openness_imagination_l));
                }
                else {
                    tv.setText(getString(R.string.openness_imagination_h));
                }
                break;
            case "Immoderation":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.emotional_immoderation_l));
                }
                else {
                    tv.setText(getString(R.string.emotional_immoderation_h));
                }
                break;
            case "Intellect":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.openness_intellect_l));
                }
                else {
                    tv.setText(getString(R.string.openness_intellect_h));
                }
                break;
            case "Liberalism":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.openness_liberalism_l));
                }
                else {
                    tv.setText(getString(R.string.openness_liberalism_h));
                }
                break;
            case "Modesty":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_modesty_l));
                }
                else {
                    tv.setText(getString(R.string.agreeableness_modesty_h));
                }
                break;
            case "Morality":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_morality_l));
                }
                else {
                    tv.setText(getString(R.string.agreeableness_morality_h));
                }
                break;
            case "Orderliness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_orderliness_l));
                }
                else {
                    tv.setText(getString(R.string.conscientiousness_orderliness_h));
                }
                break;
            case "Self Consciousness":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.emotional_self_consciousness_l));
                }
                else {
                    tv.setText(getString(R.string.emotional_self_consciousness_h));
                }
                break;
            case "Self Discipline":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_self_discipline_l));
                }
                else {
                    tv.setText(getString(R.string.conscientiousness_self_discipline_h));
                }
                break;
            case "Self Efficacy":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_self_efficacy_l));
                }
                else {
                    tv.setText(getString(R.string.conscientiousness_self_efficacy_h));
                }
                break;
            case "Sympathy":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_sympathy_l));
                }
                else {
                    tv.setText(getString(R.string.agreeableness_sympathy_h));
                }
                break;
            case "Trust":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_trust_l));
                }
                else {
                    tv.setText(getString(R.string.agreeableness_trust_h));
                }
                break;
            case "Vulnerability":
                if(value <= 0.5) {
                    tv.setText(getString(R.string.emotional_vulnerability_l));
                }
                else {
                    tv.setText(getString(R.string.emotional_vulnerability_h));
                }
                break;
            // Reached for any name not in characterTexts, including the empty names used on the
            // error path.
            default:
                break;
        }
    }

    /**
     * In charge of the correct color for all the elements, excluding the pieChart
     *
     * @param v the inflated fragment view
     */
    private void setupViews(View v) {
        ButterKnife.bind(mContext);

        // The five slots are filled in display order, text1 through text5, matching the sorted
        // ranks used in generateDemoPersonality.
        characterTV = new CATextView[5];
        characterTV[0] = (CATextView) v.findViewById(R.id.text1);
        characterTV[0].setTextColor(ThemeManager.getColor());
        // A 10-pixel blur with no offset in the theme color gives each facet line a glow.
        characterTV[0].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[1] = (CATextView) v.findViewById(R.id.text2);
        characterTV[1].setTextColor(ThemeManager.getColor());
        characterTV[1].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[2] = (CATextView) v.findViewById(R.id.text3);
        characterTV[2].setTextColor(ThemeManager.getColor());
        characterTV[2].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[3] = (CATextView) v.findViewById(R.id.text4);
        characterTV[3].setTextColor(ThemeManager.getColor());
        characterTV[3].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[4] = (CATextView) v.findViewById(R.id.text5);
        characterTV[4].setTextColor(ThemeManager.getColor());
        characterTV[4].setShadowLayer(10, 0, 0, ThemeManager.getColor());

        traitMessageText = (CATextView) v.findViewById(R.id.text);
        traitMessageText.setTextColor(ThemeManager.getColor());
        // The message line glows in a lightened theme color instead of the plain theme color.
        traitMessageText.setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));

        compatibilityButton = (ImageView) v.findViewById(R.id.compatibilityButton);
        // SRC_ATOP keeps the drawable's alpha shape and paints the theme color over its opaque
        // pixels.
        compatibilityButton.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public void onScrollOffsetChanged(WelcomeActivity activity, float offset) {
        /**
         * In charge of changing the colors of the indicators and the background i.e. transition animation
         */
        Log.d(TAG, "offset: " + offset);
        Log.d(TAG, "mPager: " + mPager.getCurrentItem());
        // Casts the context to WelcomeActivity here and below, so this page must be hosted by that
        // activity.
        Log.d(TAG, "moving to: " + ((WelcomeActivity) mContext).movingRight);

        // True when the offset is falling from the previous callback.
        boolean newRight = lastOffset > offset;

        // Derecha entrando
        if (((WelcomeActivity) mContext).movingRight && newRight) {
            // The colors change only when the activity's direction flag agrees with the offset
            // trend; otherwise nothing is painted, but lastOffset is still updated below.
            Log.d(TAG, "Derecha entrando");
            // Background moves from the theme background toward the theme color as the absolute
            // offset grows, while the indicator tint moves the opposite way from theme color
            // toward white. At offset 0.25 the background is a quarter of the way to the theme
            // color, and the tint is three quarters of the way to it.
            final int bgColor = (Integer) mArgbEvaluator.evaluate(Math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager.getColor());
            final int tint = (Integer) mArgbEvaluator.evaluate(1 - (Math.abs(offset)), Color.WHITE, ThemeManager.getColor());

            activity.setColorBackground(bgColor);
            activity.tintIndicators(tint);

        } else if (!((WelcomeActivity) mContext).movingRight && !newRight) {
            // Izquierda saliendo
            Log.d(TAG, "Izquierda saliendo");
            // Same blend as the other branch, so the colors depend only on the offset value and
            // not on which branch runs.
            final int bgColor = (Integer) mArgbEvaluator.evaluate(Math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager.getColor());
            final int tint = (Integer) mArgbEvaluator.evaluate(1 - (Math.abs(offset)), Color.WHITE, ThemeManager.getColor());
            activity.setColorBackground(bgColor);
            activity.tintIndicators(tint);
        }

        // Stored after both branches so the next callback compares against this offset.
        lastOffset = offset;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Replaces the facet list with an empty one so the next extraction does not append a
        // second set of thirty. traitPairs is not reset, so its indices 0 to 4 keep the values
        // from the first extraction.
        characterPairs = new ArrayList<>();

    }

    /**
     * In charge of the initial extraction of the information of the JSON; on failure the
     * traits are filled with zeroes and an error toast is shown
     *
     * @param json the JSON to be used on the demo personality
     */
    private void extractJsonInfo(String json) {
        try {
            if (json != null) {
                // The payload nests a "personality" object inside another; getJSONObject throws
                // JSONException when either level is missing, which sends control to the catch.
                final JSONObject jsonData = new JSONObject(json).getJSONObject("personality");
                final JSONObject jsonPersonality = jsonData.getJSONObject("personality");

                // getDouble throws on a missing or non-numeric key, which can end the loop partway
                // with some pairs already added.
                for (String name : big5TraitNames) {
                    String trait = name;
                    traitPairs.add(new Pair<>(trait, jsonPersonality.getDouble(trait)));
                }

                // Pairs each display name with the score found under the JSON key at the same
                // index.
                for (int i = 0; i < characterNames.length; i++) {
                    String character = characterNames[i];
                    characterPairs.add(new Pair<>(characterTexts[i], jsonPersonality.getDouble(character)));
                }
            } else {
                // Routes a null payload into the same zero-fill path as malformed JSON.
                throw new JSONException("");
            }

        } catch (JSONException e) {
            // Inserting at the front shifts any pairs added before the failure, so indices 0 to 4
            // hold the zeros and each segment animates to 0.
            traitPairs.add(0, new Pair<>("", (double) 0));
            traitPairs.add(1, new Pair<>("", (double) 0));
            traitPairs.add(2, new Pair<>("", (double) 0));
            traitPairs.add(3, new Pair<>("", (double) 0));
            traitPairs.add(4, new Pair<>("", (double) 0));
            // Uses mContext from the base class; a long toast tells the user the data could not be
            // read.
            Toast.makeText(mContext, getString(R.string.main_screen_retrieve_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Registered as the click listener interface, but the body is empty, so clicks have no effect.
     */
    @Override
    public void onClick(View v) {

    }
}
