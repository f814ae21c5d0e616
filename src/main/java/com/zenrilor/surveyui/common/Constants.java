/*
 * Groups shared string constants and a four-value enum of poll kinds in one class with no methods,
 * so other code can refer to these values by name.
 */
package com.zenrilor.surveyui.common;

public class Constants {
	public static String POLL_TYPE = "poll_type";
	public static String SMS_POLL = "is_sms_poll";

	/**
	 * Nested static class keeps this value under the name Constants.Navigation.MOVE_TO.
	 */
	public static class Navigation {
		public static String MOVE_TO = "moveTo";
	}

	/**
	 * Each constant from here through POLITICAL has a value spelled exactly like its own name,
	 * unlike the lower-case values around it.
	 */
	public static String POLL_PROCESS_TYPE = "POLL_PROCESS_TYPE";
	public static String QUESTION_COUNT = "QUESTION_COUNT";
	public static String QUESTION = "QUESTION";
	public static String DEMOGRAPHICS_LIST = "DEMOGRAPHICS_LIST";
	public static String INTEREST_LIST = "INTEREST_LIST";
	public static String DURATION_NUMBER = "DURATION_NUMBER";
	public static String DURATION_TYPE = "DURATION_TYPE";
	public static String PARTICIPANT_COUNT = "PARTICIPANT_COUNT";
	public static String BID_TYPE = "BID_TYPE";
	public static String GEOLOCATION = "GEOLOCATION";
	public static String GEOLOCATION_TEXT = "GEOLOCATION_TEXT";
	public static String MAX_AGE = "MAX_AGE";
	public static String MIN_AGE = "MIN_AGE";
	public static String GENDER = "GENDER";
	public static String LANGUAGE = "LANGUAGE";
	public static String EDUCATION = "EDUCATION";
	public static String OCCUPATION = "OCCUPATION";
	public static String MAX_INCOME = "MAX_INCOME";
	public static String MIN_INCOME = "MIN_INCOME";
	public static String ETHNICITY_TEXT = "ETHNICITY_TEXT";
	public static String POLITICAL = "POLITICAL";

	/**
	 * The declared order fixes ordinal(): POLL is 0 and CHAT_BOT is 3.
	 */
	public static enum PollType {
		POLL, AD_CAMPAIGN, QUIZ, CHAT_BOT
	};

	/**
	 * These location values are lower-case, and the radius value differs from its field name.
	 */
	public static String POLL_LOCATION_LATITUDE="latitude";
	public static String POLL_LOCATION_LONGITUDE="longitude";
	public static String POLL_LOCATION_CITY="city";
	public static String POLL_LOCATION_COUNTRY="country";
	public static String POLL_LOCATION_RADIUS="search_radius";
	public static String POLL_LOCATION_STATE="state";
	
}
