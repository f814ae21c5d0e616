/*
 * Turns stored personality JSON into up to five localized trait phrases. Both public functions
 * read thirty facet scores from a nested "personality" object inside another "personality" object.
 * They pair each score with a display label and rank the pairs by distance from 0.5. The top five
 * go to a private mapper that picks a low or high string resource for each label.
 * getTopTraitsPersonality takes its JSON from a database record keyed by a number, while
 * getMyTopTraitsPersonality takes it from the PERSONALITY_DATA preference; each call parses
 * afresh, and any JSONException reaches the caller.
 */
package com.zenrilor.personality

import android.content.Context
import android.util.Log
import android.util.Pair
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import org.json.JSONObject

/**
 * Holds no mutable state, only three constant name arrays, so one instance can serve any number of
 * calls to either function.
 */
class PersonalityHelper {
    /**
     * Each of these five keys must be present as a number in the inner personality object, because
     * getDouble throws JSONException for a missing or non-numeric value and that aborts the whole
     * lookup.
     */
    private val big5TraitNames = arrayOf("big5_agreeableness", "big5_conscientiousness", "big5_extraversion", "big5_neuroticism", "big5_openness")
    /**
     * Display labels, parallel by index to characterNames. Entry i here names the same facet as
     * entry i there, and these exact strings are the keys matched in getMyFiveTopTraits. Renaming
     * or reordering one array without the other, or without the when branches, gives wrong or
     * empty phrases.
     */
    private val characterTexts = arrayOf("Achievement Striving", "Activity Level", "Adventurousness", "Altruism", "Anger", "Anxiety", "Artistic Interests", "Assertiveness", "Cautiousness", "Cheerfulness", "Cooperation", "Depression", "Dutifulness", "Emotionality", "Excitement Seeking", "Friendliness", "Gregariousness", "Imagination", "Immoderation", "Intellect", "Liberalism", "Modesty", "Morality", "Orderliness", "Self Consciousness", "Self Discipline", "Self Efficacy", "Sympathy", "Trust", "Vulnerability")
    /**
     * JSON keys for the thirty facet scores, in the same order and count as characterTexts; every
     * key must exist in the inner object or getDouble throws.
     */
    private val characterNames = arrayOf("facet_achievement_striving", "facet_activity_level", "facet_adventurousness", "facet_altruism", "facet_anger", "facet_anxiety", "facet_artistic_interests", "facet_assertiveness", "facet_cautiousness", "facet_cheerfulness", "facet_cooperation", "facet_depression", "facet_dutifulness", "facet_emotionality", "facet_excitement_seeking", "facet_friendliness", "facet_gregariousness", "facet_imagination", "facet_immoderation", "facet_intellect", "facet_liberalism", "facet_modesty", "facet_morality", "facet_orderliness", "facet_self_consciousness", "facet_self_discipline", "facet_self_efficacy", "facet_sympathy", "facet_trust", "facet_vulnerability")

    /**
     * Builds the phrases for the stored personality of the given number. Returns an empty list
     * when no record or no personalityData exists. Otherwise it returns one phrase for each of the
     * five most pronounced facets: scores are folded around 0.5 (v below 0.5 counts as 1 - v), so a
     * very low score ranks as strongly as a very high one, as on the welcome personality page.
     */
    fun getTopTraitsPersonality(context: Context, number: String):List<String>{
        val big5TraitsScore: MutableList<Pair<String, Double>> = ArrayList()
        val characterTraitsScore: MutableList<Pair<String, Double>> = ArrayList()
        val topFive:MutableList<String> = ArrayList()
        // A new helper is created on each call; the null checks below cover the case where
        // getPersonality finds no record for this number.
        val db = MySQLiteHelper(context)
        val personalityModel = db.getPersonality(number)
        if (personalityModel != null && personalityModel.personalityData != null) {
            Log.d(PersonalityActivity.TAG, "extractJsonInfo: " + personalityModel + ".personalityData")
            // The stored text is parsed on every call, and the JSONObject constructor throws if it
            // is not a valid JSON object.
            val pers = JSONObject(personalityModel.personalityData)
            // The scores sit two levels deep; if either "personality" level is missing,
            // getJSONObject throws instead of returning an empty list.
            val personality = pers.getJSONObject("personality").getJSONObject("personality")
            Log.d(PersonalityActivity.TAG, "extractJsonInfo: $personality")
            // The five broad scores are read before any facet, so a record lacking one of them
            // fails here before the facets are read.
            for (big5 in big5TraitNames) {
                big5TraitsScore.add(Pair(big5, personality.getDouble(big5)))
            }
            characterTraitsScore.clear()

            // Each pair is labeled with the display text rather than the JSON key, because
            // getMyFiveTopTraits switches on the text.
            for (i in characterNames.indices) {
                val character = characterNames[i]
                characterTraitsScore.add(Pair(characterTexts[i], personality.getDouble(character)))
            }
            // Folds each score around the midpoint before ranking. For example, raw scores 0.1,
            // 0.85 and 0.6 fold to 0.9, 0.85 and 0.6, so the 0.1 facet ranks first. Kotlin's sort
            // is stable, so equal folded scores keep the array's alphabetical order.
            characterTraitsScore.sortByDescending { if (it.second < 0.5) 1 - it.second else it.second }
            // The list holds one entry per facet, thirty in all, whenever the loop finishes, so
            // this check passes. With fewer than five entries the result would be an empty list,
            // not a partial one.
            if (characterTraitsScore.size > 4) {
                // Indices 0 through 4 are the five highest folded scores.
                for (i in 0..4) {
                    val first = characterTraitsScore[i]
                        .first
                    // The raw, unfolded score is passed on, since the mapper needs to know which
                    // side of 0.5 it lies on to choose the low or high text.
                    val second = characterTraitsScore[i].second
                    topFive.add(getMyFiveTopTraits(first, second, context))
                }
            }
        }
        // Empty when there is no record or no personalityData; otherwise it holds five phrases in
        // rank order.
        return topFive
    }

    /**
     * Applies the same ranking and phrase mapping as getTopTraitsPersonality. The JSON comes from
     * the PERSONALITY_DATA preference instead of a database record keyed by a number.
     */
    fun getMyTopTraitsPersonality(context: Context): List<String> {
        val big5TraitsMine: MutableList<Pair<String, Double>> = ArrayList()
        val characterTraitsMine: MutableList<Pair<String, Double>> = ArrayList()
        val topFiveMine: MutableList<String> = ArrayList()
        val personalityJson = CAPreferences.getString(CAPreference.PERSONALITY_DATA)
        // Only the literal "{}", compared ignoring case, counts as no data. Any other text goes to
        // the parser, which throws on text that is not a JSON object.
        if (!personalityJson.equals("{}", ignoreCase = true)) {
            val myPersonality = JSONObject(personalityJson)
            val personality = myPersonality.getJSONObject("personality").getJSONObject("personality")
            Log.d(PersonalityActivity.TAG, "extractJsonInfo: $personality")
            // As above, all five broad keys must be present as numbers or getDouble throws before
            // any facet is read.
            for (big5 in big5TraitNames) {
                big5TraitsMine.add(Pair(big5, personality.getDouble(big5)))
            }
            for (i in characterNames.indices) {
                val character = characterNames[i]
                characterTraitsMine.add(Pair(characterTexts[i], personality.getDouble(character)))
            }
            // Uses the same folding rule as the other function, so identical JSON yields identical
            // rankings from both paths.
            characterTraitsMine.sortByDescending { if (it.second < 0.5) 1 - it.second else it.second }

            if (characterTraitsMine.size > 4) {
                for (i in 0..4) {
                    // Reads the label and the raw score of the i-th ranked facet; the score is
                    // still unfolded, for the same low/high choice as above.
                    val first = characterTraitsMine[i].first
                    val second = characterTraitsMine[i].second
                    topFiveMine.add(getMyFiveTopTraits(first,second, context))
                }
            }
        }
        // Empty only when the preference holds "{}"; every other outcome either throws or yields
        // five phrases.
        return topFiveMine
    }

    /**
     * Maps a facet label and its raw score to a localized phrase. A score at or below 0.5 selects
     * the _l resource and a score above selects the _h resource, so 0.5 gives the low text and
     * 0.51 the high text. The when matches labels exactly and case-sensitively. Each of the thirty
     * labels in characterTexts has a branch, so the empty-string fallback is reached only for some
     * other string.
     */
    private fun getMyFiveTopTraits(first: String, value: Double, context: Context): String {
            // The result is a plain string looked up through the passed context, so it follows
            // that context's locale and resource configuration.
            return when (first) {
                    "Achievement Striving" ->
                        if (value <= 0.5)
                            context.getString(R.string.conscientiousness_achievement_striving_l)
                        else
                            context.getString(R.string.conscientiousness_achievement_striving_h)
                    "Activity Level" ->
                        if (value <= 0.5)
                            context.getString(R.string.extraversion_activity_level_l)
                        else
                            context.getString(R.string.extraversion_activity_level_h)
                    "Adventurousness" ->
                        if (value <= 0.5)
                            context.getString(R.string.openness_adventurousness_l)
                        else
                            context.getString(R.string.openness_adventurousness_h)
                    "Altruism" ->
                        if (value <= 0.5)
                            context.getString(R.string.agreeableness_altruism_l)
                        else
                            context.getString(R.string.agreeableness_altruism_h)
                    "Anger" ->
                        if (value <= 0.5)
                            context.getString(R.string.emotional_anger_l)
                        else
                            context.getString(R.string.emotional_anger_h)
                    "Anxiety" ->
                        if (value <= 0.5)
                            context.getString(R.string.emotional_anxiety_l)
                        else
                            context.getString(R.string.emotional_anxiety_h)
                    "Artistic Interests" ->
                        if (value <= 0.5)
                            context.getString(R.string.openness_artistic_interests_l)
                        else
                            context.getString(R.string.openness_artistic_interests_h)
                    "Assertiveness" ->
                        if (value <= 0.5)
                            context.getString(R.string.extraversion_assertiveness_l)
                        else
                            context.getString(R.string.extraversion_assertiveness_h)
                    "Cautiousness" ->
                        if (value <= 0.5)
                            context.getString(R.string.conscientiousness_cautiousness_l)
                        else
                            context.getString(R.string.conscientiousness_cautiousness_h)
                    "Cheerfulness" ->
                        if (value <= 0.5)
                            context.getString(R.string.extraversion_cheerfulness_l)
                        else
                            context.getString(R.string.extraversion_cheerfulness_h)
                    "Cooperation" ->
                        if (value <= 0.5)
                            context.getString(R.string.agreeableness_cooperation_l)
                        else
                            context.getString(R.string.agreeableness_cooperation_h)
                    "Depression" ->
                        if (value <= 0.5)
                            context.getString(R.string.emotional_depression_l)
                        else
                            context.getString(R.string.emotional_depression_h)
                    "Dutifulness" ->
                        if (value <= 0.5)
                            context.getString(R.string.conscientiousness_dutifulness_l)
                        else
                            context.getString(R.string.conscientiousness_dutifulness_h)
                    "Emotionality" ->
                        if (value <= 0.5)
                            // Emotionality reads openness_ resources, while Anger, Anxiety,
                            // Depression, Immoderation, Self Consciousness and Vulnerability read
                            // emotional_ ones. The prefix only selects the resource and plays no
                            // part in ranking.
                            context.getString(R.string.openness_emotionality_l)
                        else
                            context.getString(R.string.openness_emotionality_h)
                    "Excitement Seeking" ->
                        if (value <= 0.5)
                            context.getString(R.string.extraversion_excitement_seeking_l)
                        else
                            context.getString(R.string.extraversion_excitement_seeking_h)
                    "Friendliness" ->
                        if (value <= 0.5)
                            context.getString(R.string.extraversion_friendliness_l)
                        else
                            context.getString(R.string.extraversion_friendliness_h)
                    "Gregariousness" ->
                        if (value <= 0.5)
                            context.getString(R.string.extraversion_gregariousness_l)
                        else
                            context.getString(R.string.extraversion_gregariousness_h)
                    "Imagination" ->
                        if (value <= 0.5)
                            context.getString(R.string.openness_imagination_l)
                        else
                            context.getString(R.string.openness_imagination_h)
                    "Immoderation" ->
                        if (value <= 0.5)
                            context.getString(R.string.emotional_immoderation_l)
                        else
                            context.getString(R.string.emotional_immoderation_h)
                    "Intellect" ->
                        if (value <= 0.5)
                            context.getString(R.string.openness_intellect_l)
                        else
                            context.getString(R.string.openness_intellect_h)
                    "Liberalism" ->
                        if (value <= 0.5)
                            context.getString(R.string.openness_liberalism_l)
                        else
                            context.getString(R.string.openness_liberalism_h)
                    "Modesty" ->
                        if (value <= 0.5)
                            context.getString(R.string.agreeableness_modesty_l)
                        else
                            context.getString(R.string.agreeableness_modesty_h)
                    "Morality" ->
                        if (value <= 0.5)
                            context.getString(R.string.agreeableness_morality_l)
                        else
                            context.getString(R.string.agreeableness_morality_h)
                    "Orderliness" ->
                        if (value <= 0.5)
                            context.getString(R.string.conscientiousness_orderliness_l)
                        else
                            context.getString(R.string.conscientiousness_orderliness_h)
                    "Self Consciousness" ->
                        if (value <= 0.5)
                            // The label here is "Self Consciousness" with a space, matching
                            // characterTexts, while the JSON key uses an underscore. Only the
                            // label reaches this function.
                            context.getString(R.string.emotional_self_consciousness_l)
                        else
                            context.getString(R.string.emotional_self_consciousness_h)
                    "Self Discipline" ->
                        if (value <= 0.5)
                            context.getString(R.string.conscientiousness_self_discipline_l)
                        else
                            context.getString(R.string.conscientiousness_self_discipline_h)
                    "Self Efficacy" ->
                        if (value <= 0.5)
                            context.getString(R.string.conscientiousness_self_efficacy_l)
                        else
                            context.getString(R.string.conscientiousness_self_efficacy_h)
                    "Sympathy" ->
                        if (value <= 0.5)
                            context.getString(R.string.agreeableness_sympathy_l)
                        else
                            context.getString(R.string.agreeableness_sympathy_h)
                    "Trust" ->
                        if (value <= 0.5)
                            context.getString(R.string.agreeableness_trust_l)
                        else
                            context.getString(R.string.agreeableness_trust_h)
                    "Vulnerability" ->
                        if (value <= 0.5)
                            // Last labeled branch. The else below returns an empty string, which
                            // both callers add to their lists unfiltered, so an unmatched label
                            // would appear as a blank phrase.
                            context.getString(R.string.emotional_vulnerability_l)
                        else
                            context.getString(R.string.emotional_vulnerability_h)
                    else -> ""
                }
            }

}
