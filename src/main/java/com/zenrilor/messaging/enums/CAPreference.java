/*
 * Binds each preference key string to a default value in one enum constant. A setting is looked up
 * by constant and yields both the name it is stored under and the value to use when nothing is
 * stored. The constructor takes Object, so each literal keeps its boxed Java type: true gives a
 * Boolean, 0 an Integer, 0L a Long, quoted text a String, new HashSet a Set, and one constant
 * holds null. getDefaultValue returns plain Object, so that type is the only record of how each
 * value is held, and a caller must cast to it.
 */
package com.zenrilor.messaging.enums;

import java.util.HashSet;

/**
 * The app's preference keys, each with its default value. The keys of the settings screens are the
 * keys of their xml preferences, so a value set there is read here under the same name.
 */
public enum CAPreference {
    // Appearance
    THEME("pref_key_theme", "-16743169"),
    BACKGROUND("pref_key_background", "offwhite"),
    /**
     * Same default String as THEME.
     */
    CONVERSATION_THEME("pref_key_conversation_theme", "-16743169"),
    BUBBLES_STYLE("pref_key_bubbles", "colored"),
    /**
     * Quoted defaults are Strings even when they read as numbers, so FONT_SIZE defaults to the
     * String "1", not the int 1, and any numeric use needs a conversion.
     */
    FONT_FAMILY("pref_key_font_family", "0"),
    FONT_SIZE("pref_key_font_size", "1"),
    FONT_WEIGHT("pref_key_font_weight", "0"),
    TEXT_FORMATTING("pref_key_text_formatting", true),
    SYSTEM_DEFAULT_EMOJI("pref_key_system_default_emoji", false),
    HIDE_AVATAR_SENT("pref_key_hide_avatar_sent", true),
    HIDE_AVATAR_RECEIVED("pref_key_hide_avatar_received", false),

    // Notifications
    NOTIFICATIONS("pref_key_notifications", true),
    NOTIFICATIONS_LED("pref_key_led", true),
    NOTIFICATIONS_VIBRATION("pref_key_vibration", true),
    /**
     * The default is a content URI kept as a String, not a Uri object.
     */
    NOTIFICATIONS_SOUND("pref_key_ringtone", "content://settings/system/notification_sound"),
    NOTIFICATIONS_CHANNEL_ID("pref_key_notification_channel_id", "mei_messages_channel_0"),

    // Messaging
    MOBILE_ONLY("pref_key_mobile_only", false),
    /**
     * Constant names and key strings often differ, as with GROUP_MESSAGING ("pref_key_compat"),
     * TEXT_VIA_MMS ("pref_key_split") and CA_REPLY, so search the xml and stored data by key
     * string, not by constant name.
     */
    GROUP_MESSAGING("pref_key_compat", true),
    GROUP_DATA_MESSAGING("pref_key_group_data_messaging", false),
    TEXT_VIA_MMS("pref_key_split", false),
    CA_REPLY("pref_key_quickreply_enabled", true),
    IS_ENABLED_MESSAGES_SIGNATURE("pref_key_is_enabled_messages_signature", false),
    DISABLE_BLAST_SIGNATURE("pref_key_disable_blast_signature", false),
    IS_BLOCKED_ENABLED("pref_key_blocked_enabled", false),
    SHOW_DUPLICATED_FAILED_MESSAGES("pref_key_show_duplicated_failed_messages", false),
    SMART_COMPOSE("pref_key_smart_compose", true),
    /**
     * new HashSet runs once, when the enum is initialized. Every getDefaultValue call hands back
     * that same set object, so a change made to it is seen by every later caller;
     * LIST_CUSTOM_TAGS_SYNC_FAILED works the same way.
     */
    SMART_LINKS_LIST("pref_key_smart_links_list", new HashSet<String>()),
    /**
     * Integer 0, not Long; the plain 0 defaults differ in type from the 0L ones further down.
     */
    SEARCH_SORT_PREFERENCE("pref_key_search_sort", 0),
    ISO_COUNTRY_CODE("pref_key_iso_country_code", ""),
    IS_RCS_USER("pref_key_is_rcs_user", false),
    RCS_SERVER_ADDR("pref_key_rcs_server_addr", ""),

    // Mei account and features
    MEI_DATA_LOGGED_IN("pref_key_mei_logged_in", false),
    CRUSHH_STATS_ANALYTICS_FEATURES("pref_key_stats_analytics_crushh_features", false),
    CRUSHH_DATA_MESSAGE_FEATURE("pref_key_data_message_crushh_feature", false),
    MEI_OPT_OUT_POLLING_FEATURE("pref_key_opt_out_of_polling_feature", false),
    OPT_INTO_LOCATION_POLLING("pref_key_opt_into_location_polling", false),
    OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING("pref_key_opt_into_follow_on_discussion_polling", false),
    OPT_INTO_INITIATE_A_DISCUSSION_POLLING("pref_key_opt_into_initiate_a_discussion_polling", false),
    IS_ENABLED_THIRD_PARTY_APIS("pref_key_is_enabled_third_party_apis", false),
    MESSAGING_STREAM("pref_key_stream_list", false),
    HIDE_ALL_AI_FEATURES("pref_key_hide_all_ai_features", false),
    AI_MASTER_REMEMBERED("pref_key_ai_master_remembered", false),
    MY_PHONE_NUMBER_CRUSHH_ACCOUNT("pref_key_phone_number_crushh_account", "+0000000000"),
    MY_NATIONAL_PHONE_NUMBER("pref_key_national_phone_number", ""),
    MY_SECOND_PHONE_NUMBER("pref_key_second_phone_number", "+0000000000"),
    IS_SECOND_NUMBER_ENABLED("pref_key_is_second_number_enabled", false),
    HASHED_USER_ID("pref_key_hashed_user_id", ""),
    ENCRYPTED_USER_ID("pref_key_encrypted_user_id", ""),
    ADVERTISING_ID("pref_key_advertising_id", ""),
    /**
     * The default is the two-character String "{}", not an empty string.
     */
    PERSONALITY_DATA("pref_key_personality_data", "{}"),
    WATER_KEY_VALUE_STRING("pref_key_water_key_value", ""),
    PUBLIC_KEY_NEEDS_PUSH("pref_key_public_key_needs_push", false),
    TOKEN_SYNC_FAILED("pref_key_token_sync_failed", false),
    CUSTOM_TAG_SYNC_FAILED("pref_key_custom_tag_sync_failed", false),
    LIST_CUSTOM_TAGS_SYNC_FAILED("pref_key_list_custom_tags_sync_failed", new HashSet<String>()),
    AUTOPILOT_PRIVACY_PHONE_NUMBERS("pref_key_autopilot_privacy_phone_numbers", true),
    AUTOPILOT_PRIVACY_ADDRESSES("pref_key_autopilot_privacy_addresses", true),
    AUTOPILOT_PRIVACY_FINANCIAL("pref_key_autopilot_privacy_financial", true),
    AUTOPILOT_PRIVACY_PERSONAL_DATES("pref_key_autopilot_privacy_personal_dates", true),
    AUTOPILOT_PRIVACY_OPINIONS("pref_key_autopilot_privacy_opinions", true),
    AUTOPILOT_PRIVACY_THIRD_PARTY("pref_key_autopilot_privacy_third_party", true),
    AI_COLOR_PREDICTED("pref_key_ai_color_predicted", ""),
    HAS_BEEN_COLOR_PREDICTED("pref_key_has_been_color_predicted", false),
    COLOR_PREDICTION_SEEN("pref_key_color_prediction_seen", false),
    /**
     * 0L makes a Long default, so these values are held as longs, like every 0L constant below.
     */
    MEI_NUDGE_MUTE_UNTIL("pref_key_mei_nudge_mute_until", 0L),
    NEW_UI_PROMPT_MUTE_UNTIL("pref_key_new_ui_prompt_mute_until", 0L),

    // Sync state
    IS_DATABASE_SYNCED("pref_key_is_database_synced", false),
    IS_DB_CONTACT_SYNCED("pref_key_is_db_contact_synced", false),
    IS_WHOLE_DATABASE_UPLOADED_ONCE("pref_key_is_whole_database_uploaded_once", false),
    /**
     * An Integer 0, unlike the Long launch counts in the polls group.
     */
    WHOLE_UPLOAD_RETRY_COUNT("pref_key_whole_upload_retry_count", 0),
    SECOND_BATCH_DONE("pref_key_second_batch_done", false),
    /**
     * The only null default: getDefaultValue returns null here, so a caller must check before
     * unboxing it or calling a method on it.
     */
    PARTS_CONTACT_SYNC("pref_key_parts_contact_sync", null),
    CONTACTS_SYNC_CONSENT_AGREED("pref_key_contacts_sync_consent_agreed", false),
    SHOW_CONTACTS_SYNC_CONSENT("pref_key_show_contacts_sync_consent", true),
    DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT("pref_key_dont_show_again_contacts_sync_consent", false),

    // Polls
    SHOW_POLLING_CONSENT("pref_key_show_polling_consent", true),
    SHOW_LOCATION_POLLING_CONSENT("pref_key_show_location_polling_consent", true),
    POLL_SAVED_INTEREST_LIST("pref_key_poll_saved_interest_list", ""),
    POLL_SAVED_DURATION_NUMBER("pref_key_poll_saved_duration_number", 1),
    POLL_SAVED_DURATION_TYPE("pref_key_poll_saved_duration_type", 0),
    POLLING_REMINDER_DONT_SHOW_AGAIN("pref_key_polling_reminder_dont_show_again", false),
    /**
     * Launch counts and first-launch dates are Long (0L), while POLL_SAVED_DURATION_NUMBER and
     * POLL_SAVED_DURATION_TYPE above are Integer, so each is read as its own type.
     */
    POLLING_REMINDER_LAUNCH_COUNT("pref_key_polling_reminder_launch_count", 0L),
    POLLING_REMINDER_DATE_FIRST_LAUNCH("pref_key_polling_reminder_date_first_launch", 0L),
    POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN("pref_key_polling_location_reminder_dont_show_again", false),
    POLLING_LOCATION_BASED_REMINDER_LAUNCH_COUNT("pref_key_polling_location_based_reminder_launch_count", 0L),
    POLLING_LOCATION_BASED_REMINDER_DATE_FIRST_LAUNCH("pref_key_polling_location_based_reminder_date_first_launch", 0L),
    POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN("pref_key_polling_chat_reminder_dont_show_again", false),
    POLLING_CHAT_REMINDER_LAUNCH_COUNT("pref_key_polling_chat_reminder_launch_count", 0L),
    POLLING_CHAT_REMINDER_DATE_FIRST_LAUNCH("pref_key_polling_chat_reminder_date_first_launch", 0L),

    // Location
    USER_LAST_LOCATION_LATITUDE("pref_key_user_last_location_latitude", "0.000000"),
    /**
     * Coordinates are Strings with six decimal places, not doubles.
     */
    USER_LAST_LOCATION_LONGITUDE("pref_key_user_last_location_longitude", "0.000000"),
    USER_LAST_LOCATION_ADDRESS("pref_key_user_last_location_address", ""),
    USER_LAST_LOCATION_CITY("pref_key_user_last_location_city", ""),
    USER_LAST_LOCATION_STATE("pref_key_user_last_location_state", ""),
    USER_LAST_LOCATION_COUNTRY("pref_key_user_last_location_country", ""),
    USER_LAST_LOCATION_POSTAL_CODE("pref_key_user_last_location_postal_code", ""),

    // Credits and subscriptions
    TOKEN_BALANCE_VALUE("pref_key_token_balance_value", "0"),
    CONSECUTIVE_DAYS("pref_key_consecutive_days", "0"),
    IS_CURRENT_SUBSCRIBER("pref_key_is_current_subscriber", false),
    IS_CURRENT_ADS_SUBSCRIBER("pref_key_is_current_ads_subscriber", false),
    IS_CURRENT_ADS_FREE("pref_key_is_current_ads_free", false),
    IS_CURRENT_ADS_FREE_REDEEMED("pref_key_is_current_ads_free_redeemed", false),
    IS_SUBSCRIPTION_AUTO_RENEWAL("pref_key_is_subscription_auto_renewal", false),
    IS_SUBSCRIPTION_ADS_AUTO_RENEWAL("pref_key_is_subscription_ads_auto_renewal", false),
    SUBSCRIPTION_STATUS("pref_key_subscription_status", ""),
    /**
     * Subscription end times are Strings, unlike the Long timestamps elsewhere in this enum.
     */
    SUBSCRIPTION_END_TIMESTAMP("pref_key_subscription_end_timestamp", ""),
    SUBSCRIPTION_ADS_STATUS("pref_key_subscription_ads_status", ""),
    SUBSCRIPTION_ADS_END_TIMESTAMP("pref_key_subscription_ads_end_timestamp", ""),
    /**
     * An Integer 0, unlike the Long counters of the polls and review entries.
     */
    SUBSCRIPTION_RENEWAL_COUNT("pref_key_subscription_renewal_count", 0),
    THEORETICAL_UNLOCKED("pref_key_theoretical_unlocked", false),

    // Start, onboarding and prompts
    FIRST_LAUNCH("pref_key_first_launch", true),
    SPLASH_SEEN("pref_key_splash_seen", false),
    WELCOME_SEEN("pref_key_welcome_seen", false),
    PRIVACY_POLICY_ACCEPTED("pref_key_privacy_policy_accepted", false),
    SKIPPED_DEFAULT_SMS_REQUIREMENT("pref_key_skipped_default_sms_requirement", false),
    SHOW_RELEASE_NOTES("pref_key_show_release_notes", false),
    SHOW_STREAM_PRE_SHOWCASE("pref_key_show_stream_pre_showcase", true),
    SHOW_STREAM_SHOWCASE_HIGHLIGHT("pref_key_show_stream_showcase_highlight", true),
    /**
     * A Long 0L, like the other first-launch dates.
     */
    USER_RETENTION_DATE_FIRST_LAUNCH("pref_key_user_retention_date_first_launch", 0L),
    USER_RETENTION_7_DAYS("pref_key_user_retention_7_days", false),
    USER_RETENTION_30_DAYS("pref_key_user_retention_30_days", false),
    IN_APP_REVIEW_LAST_ASKED("pref_key_in_app_review_last_asked", 0L),
    IN_APP_REVIEW_SUCCESSES("pref_key_in_app_review_successes", 0L),
    /**
     * The semicolon ends the constant list; the fields and constructor follow.
     */
    IN_APP_UPDATE_LAST_PROMPT("pref_key_in_app_update_last_prompt", 0L);

    /**
     * Both are set once in the constructor and never reassigned, so each constant's key and
     * default reference stay fixed.
     */
    private final String mKey;
    private final Object mDefaultValue;

    CAPreference(String key, Object defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    /**
     * Returns the string the value is stored under, the same one the settings xml uses.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Returns the boxed default as declared; the caller casts it to the type the constant was
     * built with, such as Boolean for NOTIFICATIONS_LED or Long for IN_APP_REVIEW_LAST_ASKED.
     */
    public Object getDefaultValue() {
        return mDefaultValue;
    }
}
