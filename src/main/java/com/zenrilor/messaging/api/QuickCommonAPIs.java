/*
 * Collects the backend endpoint URLs, form parameter names and a few helpers used by the messaging
 * API classes. Every endpoint constant is COMMON_URL plus a path, and COMMON_URL is read from the
 * app's string resources through MessagingApp.application during class initialisation, so that
 * object must exist before any member here is first used.
 */
package com.zenrilor.messaging.api;

import android.content.Context;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.model.Connection;

public class QuickCommonAPIs {
    public static String PREFS_NAME = "crushh-data-messaging-pref";
    /**
     * The paths below start with "api/" or a bare name, so this resource value has to end with a
     * slash for the concatenations to form valid URLs.
     */
    public static final String COMMON_URL = MessagingApp.application.getString(R.string.mei_api_base_url);
    public static final String SEND_DATA_MESSAGE_URL = COMMON_URL + "api/v1/quick/add-post";
    public static final String CREATE_OR_UPDATE_GROUP_URL = COMMON_URL + "api/v1/quick/create-or-update-group";
    public static final String GET_GROUP_DETAILS_URL = COMMON_URL + "api/v1/quick/get-group-details";
    public static final String FEED_SERVICES_URL = COMMON_URL + "api/v1/quick/feed_services";

    public static final String GET_GROUP_DETAILS_USER_IDS_URL = COMMON_URL + "getChannelTest";
    public static final String GET_FOLLOW_CONTACT_DETAILS = COMMON_URL + "api/v1/quick/get-follow-contact-details";
    public static final String SEND_MULTIPART_DATA_MESSAGE_URL = COMMON_URL + "api/v2/quick/add-multipart-message";
    public static final String UPLOAD_PARTS_URL = COMMON_URL + "api/v1/quick/upload-image";
    /**
     * The {my_current_version} placeholder is part of the constant itself; nothing in this class
     * substitutes it.
     */
    public static final String GET_LAST_VERSION_URL = COMMON_URL + "api/v1/quick/get_latest_version?currentVersion={my_current_version}";
    @Deprecated
    public static final String SEND_IMAGE_DATA_MESSAGE_URL = COMMON_URL + "api/v1/quick/add-image";
    public static final String CONFIRM_MESSAGE_FOR_SENDER_URL = COMMON_URL + "api/v1/quick/confirm-message-for-sender";
    public static final String READ_MESSAGE_FOR_SENDER_URL = COMMON_URL + "api/v1/quick/read-message-for-sender";
    public static final String CONFIRM_FAIL_MESSAGE_URL = COMMON_URL + "api/v1/quick/sync-confirm-fail-message";
    public static final String CONTACT_LIST_SYNC_URL = COMMON_URL + "api/v1/quick/contact-list-sync";
    public static final String GET_MESSAGE_URL = COMMON_URL + "api/v1/quick/get-post";
    public static final String CONFIRM_MESSAGE_SYNC_URL = COMMON_URL + "api/v1/quick/sync-confirm-message";
    public static final String FLAG_MESSAGE_URL = COMMON_URL + "api/v1/quick/flag-message-for-sender";
    public static final String REQUEST_MESSAGE_RESEND_URL = COMMON_URL + "api/v1/quick/request-message-resend";
    public static final String UPDATE_PUBLIC_KEY_URL = COMMON_URL + "api/v1/quick/update-public-key";
    public static final String GET_ALL_MY_SECOND_NUMBERS = COMMON_URL + "api/v1/quick/my-twilio-phone-numbers";
    public static final String GET_SECOND_NUMBER = COMMON_URL + "api/v1/quick/twilio-phone-number";
    @Deprecated
    public static final String REMOVE_IMAGE_URL = COMMON_URL + "api/v1/quick/remove/image";
    public static final String REMOVE_MESSAGE_URL = COMMON_URL + "api/v1/quick/remove/message";
    @Deprecated
    public static final String SEND_FILE_URL = COMMON_URL + "api/v1/quick/add-file";
    public static final String UPDATE_TOKEN_USER_URL = COMMON_URL + "api/v1/quick/update-token";
    public static final String DELETE_USER_ACCOUNT = COMMON_URL + "api/v1/quick/delete/user";
    public static final String UPDATE_USER_STATE = COMMON_URL + "api/v1/quick/update-user-state";
    public static final String PREMIUM_REDEEMED = COMMON_URL + "api/v1/quick/premium-redeemed";
    /**
     * Form keys for the hashed and encrypted user IDs, sent by MainMessagingAPI on its requests.
     * These keys are public and not final, so an assignment anywhere changes the key used by all
     * later requests.
     */
    public static String HASHED_USER_ID = "hashed_user_id";
    public static String HASHED_RECIPIENT_ID = "hashed_recipient_id";
    public static String ENCRYPTED_USER_ID = "encrypted_user_id";
    public static String FEED_SERVICE = "feed_service";
    public static String FEED_QUERY = "feed_query";
    public static String FEED_LOCATION = "feed_location";
    public static String FEED_LANGUAGE = "feed_language";

    /**
     * Built on each call rather than held as a constant, giving COMMON_URL plus the sign-up path.
     */
    public static String getRegisterUrl() {
        return COMMON_URL + "api/v1/quick/sign-up";
    }

    /**
     * Appends a fixed suffix to the numeric ID, so user 42 gets the topic "42_crushhmsg_debug".
     */
    public static String getUserTopicID(int userID) {
        return userID + "_crushhmsg_debug";
    }

    /**
     * Creates a new Connection for each check and returns its isConnected result; nothing is
     * cached between calls.
     */
    public static boolean isConnected(Context context) {
        Connection connection = new Connection(context);
        return connection.isConnected();
    }
}
