/*
 * Builds server endpoint URLs as string constants, all but one rooted at the domain string
 * resource plus /api/sms_log/. Every value is computed once when the class is first loaded,
 * reading the resource through MessagingApp.application, so that field must be set before any code
 * touches this class. Placeholders in braces stay as literal text, and nothing here fills them in.
 */
package com.zenrilor.messaging.crushh.constants;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;

public class APIConstants {

    /**
     * BASE_URL is not a compile-time constant, so the fields below are set in declaration order at
     * class load. Any field that uses it must stay below this line, or it would see null.
     */
    private static final String BASE_URL = MessagingApp.application.getString(R.string.domain) + "/api/sms_log/";
    private static final String ADMIN_BASE_URL = MessagingApp.application.getString(R.string.domain);

    /**
     * Uses the same path and parameters as DETAIL_STATS_URL, but adds the ignore_cache,
     * filter_stats and show_history flags, each fixed to False.
     */
    public static final String STATS_URL = BASE_URL + "{my_phone_no}.stats?addresses={addresses}&ignore_cache=False&filter_stats=False&show_history=False&password=YOUR_API_PASSWORD&encrypted_user_id={encrypted_user_id}";

    public static final String GET_USER_HISTORY = BASE_URL + "get_user_history";

    public static final String GET_CONTACT_HISTORY = BASE_URL + "get_contact_history";

    public static final String GET_USER_DETAILS = BASE_URL + "get_user_details";

    public static final String ASK_MEI_A_QUESTION = BASE_URL + "ask_mei_a_question";

    /**
     * The literals joined with + form one string at class load, the same as writing it in one
     * piece.
     */
    public static final String DETAIL_STATS_URL = "" +
            BASE_URL +
            "{my_phone_no}.stats" +
            "?addresses={addresses}" +
            "&password=YOUR_API_PASSWORD&encrypted_user_id={encrypted_user_id}";

    public static final String MEI_MESSAGE_USER_LEVEL_STATS_URL = BASE_URL +
            "mei_message_stats" +
            "?user_id={my_phone_no}" +
            "&release={build_type}" +
            "&encrypted_user_id={encrypted_user_id}" +
            "&no_delay={tag_no_delay}";
    /**
     * Extends the user-level URL, which already has a query string, so the extra parameter starts
     * with an ampersand.
     */
    public static final String MEI_MESSAGE_STATS_URL =  MEI_MESSAGE_USER_LEVEL_STATS_URL +
            "&contact_number={addresses}";

    public static final String GET_ALL_TAG_CHOICES_URL = BASE_URL + "get_all_tag_choices";

    /**
     * This is the bare poll endpoint with no query string, while MEI_POLL_URL is the same path
     * with poll, user and encrypted user id placeholders.
     */
    public static final String MEI_BASE_POLL_URL = BASE_URL + "get_poll";
    public static final String MEI_POLL_URL = BASE_URL + "get_poll?poll_id={tag_poll_id}&user_id={tag_user_id}&encrypted_user_id={encrypted_user_id}";

    public static final String MEI_OUTLIER_LEVEL = BASE_URL + "get_user_level_outlier_messages?user_number={my_phone_no}&encrypted_user_id={encrypted_user_id}";

    public static final String MEI_FOLLOW_ON_MESSAGE = BASE_URL + "get_mei_message_given_id?mei_message_id={tag_mei_message_id}&user_id={tag_user_id}&encrypted_user_id={encrypted_user_id}";

    public static final String MEI_OUTLIER_CONTACT_LEVEL = BASE_URL + "get_contact_level_outlier_messages";

    public static final String MEI_DAILY_MOOD_MESSAGE = BASE_URL + "get_daily_mood_message";

    public static final String  GET_CUSTOM_TAGS_FOR_USER = BASE_URL + "get_custom_tags_for_user";

    public static final String GET_USER_INFO = BASE_URL + "get_user_information";

    public static final String GET_CONTACT_INFO = BASE_URL + "get_contact_information";

    public static final String SET_CONTACT_INFO = BASE_URL + "set_contact_information";

    public static final String SET_USER_INFO = BASE_URL + "set_user_information";
    public static final String SET_CONTACT_DETAILS = BASE_URL + "contact_details";
    public static final String SET_USER_DETAILS = BASE_URL + "user_details";

    public static final String DELETE_USER_CUSTOM_TAGS = BASE_URL + "delete_custom_tag";

    public static final String GET_ASK_MEI_QUESTIONS = BASE_URL + "get_ask_mei_questions";

    public static final String GET_CELLPHONE_OPERATORS = BASE_URL + "get_cellphone_operators_given_number";

    public static final String EXCHANGE_CREDITS_FOR_AIRTIME = BASE_URL + "exchange_credits_for_airtime";

    /**
     * Uses the bare domain rather than BASE_URL, so the path needs its own leading slash.
     */
    public static final String MEI_POLL_MODERATION_URL = ADMIN_BASE_URL
            + "/smsanalyzeradmin/sms_analyzer/pollingquestionnaire/{tag_poll_id}";

    public static final String THEORETICAL_MEI_MESSAGE_URL = BASE_URL + "evaluate_draft_message";

    /**
     * Takes the same two placeholders as MEI_OUTLIER_LEVEL, the phone number and the encrypted
     * user id.
     */
    public static final String GET_TOKENS_BALANCE_URL = BASE_URL + "get_user_mei_credits?user_number={my_phone_no}&encrypted_user_id={encrypted_user_id}";

    public static final String PURCHASE_CREDITS = BASE_URL + "purchase_mei_credits";

    public static final String PURCHASE_SUBSCRIPTION = BASE_URL + "purchase_mei_subscription";

    public static final String UPLOAD_URL = BASE_URL + "upload";

    public static final String UPDATE_USER_FCM_TOKEN = BASE_URL + "set_user_firebase_token";

    public static final String MEI_MESSAGE_RESPONSE_URL = BASE_URL + "mei_message_response";

    public static final String POLL_RESPONSE_URL = BASE_URL + "set_poll_answers";

    public static final String FLAG_MESSAGE_URL = BASE_URL + "flag_message";

    public static final String CHARGE_CREDITS_URL = BASE_URL + "charge_for_mei_alert";

}
