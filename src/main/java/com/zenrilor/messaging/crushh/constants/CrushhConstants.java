package com.zenrilor.messaging.crushh.constants;

/**
 * Shared enums and values for the survey and analysis features.
 */
public class CrushhConstants {

    public enum RESPONSE_TYPE {
        /**
         * A response type mixes sentiment, slider position and choice kind in one enum.
         */
        POSITIVE, NEGATIVE, NEUTRAL, SKIP, //variables to determine if the message was good or bad
        POSITIVE_CUSTOM, NEGATIVE_CUSTOM, // if the question is custom choices
        LEFT_SLIDER, SLIDER, RIGHT_SLIDER, //variables to determine the format of the slided response
        CHOICE, NEGATIVE_CHOICE, POSITIVE_CHOICE //variables to determine the format of the multiple choice response
    }

    /**
     * The question format values are compared as plain strings.
     */
    public static String MULTIPLE_CHOICE = "multiple_choice";
    public static String FREE_TEXT = "text";
    public static String DROP_DOWN_LIST = "drop_down_list";

    /**
     * Four intervals in seconds: 43200 (12 hours), 1800 (30 minutes), 60 and 30.
     */
    public static final long[] ANALYSIS_RUN_INTERVAL_IN_SECS = new long[]{12 * 60 * 60, 30 * 60, 60, 30};

    public enum POLL_RESPONSE_STATUS_TYPE {
        ANSWERED, SKIPPED, CUSTOM, SHARED
    }
}
