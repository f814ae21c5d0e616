/*
 * Builds the rich cards attached to a message. makeFeedCalls strips marker tags from the text and
 * matches it against a smart-link resource list and the stored polls. It then starts up to six
 * lookups: wolfram and google_search feed-service requests, a news RSS download on its own thread,
 * a poll fetch, and one or two link previews. All but the second preview fill a card or list and
 * set a one-element flag. The method sleeps until all five flags are set, then stores the cards
 * through NewMessagesCheckJob.insertCards. The other helpers build request parameters and URLs,
 * read action prefixes in poll choices and fill an HTML ad template.
 */
package com.zenrilor.messages.improved;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.data.Configuration;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.models.Choices;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.models.RCSActionType;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.crushh.models.RichCardsActions;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.StreamResponseListener;
import com.zenrilor.messaging.jobs.NewMessagesCheckJob;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.articles.Downloader;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.stream.StreamListFragment;
import com.zenrilor.messaging.ui.stream.StreamNewsXmlParser;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.models.PollItem;
import com.zenrilor.poll.models.PollResult;
import com.zenrilor.poll.models.QuestionsItem;
import com.zenrilor.poll.models.RespondentsItem;
import com.zenrilor.poll.models.TextAnswersItem;

import cz.msebera.android.httpclient.Header;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the only fields are two strings, so the per-message state of a run
 * (cards, flags, matched poll) lives in the locals of makeFeedCalls and is shared with its
 * callbacks through captured variables.
 */
public class StreamService {
    static String TAG = "StreamService";

    /**
     * Base of the news RSS search URL, passed once through Configuration.url when the class loads;
     * getGoogleNewsUrl appends the encoded query and the language and country options to it.
     */
    private static String GOOGLE_RSS_QUERY = Configuration.url("https://news.google.com/news/rss/search/section/q/");



    /**
     * The wolfram and google_search requests both go to this one URL; the FEED_SERVICE parameter
     * set in getFeedServicesRequestParams tells the server which service to run.
     */
    public static String getFeedServicesUrl() {
        return QuickCommonAPIs.FEED_SERVICES_URL;
    }


    /**
     * Builds the query for one feed-service call: both stored user ids, the active user's ID, the
     * service name, the search text, a location and a language. makeFeedCalls calls it once per
     * service with the cleaned message body.
     */
    public static RequestParams getFeedServicesRequestParams(String searchQuery,String service) {

        // A new ContactsDatabase is opened on every call to read the active user, whose ID goes
        // into the "userID" field.
        CUser cUser = new ContactsDatabase(MessagingApp.application.getApplicationContext()).getMyActiveUserInfo();
        RequestParams requestParams = new RequestParams();

        requestParams.add(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put("userID", cUser.getUserID());
        requestParams.put(QuickCommonAPIs.FEED_SERVICE, service);
        requestParams.put(QuickCommonAPIs.FEED_QUERY, searchQuery);
        String location = "";
        // With location polling opted in, the stored last-known country is sent; otherwise the
        // device locale's country name in English is sent, for example "United States" for an
        // en_US locale.
        if(CAPreferences.getBoolean(CAPreference.OPT_INTO_LOCATION_POLLING)){
            location = CAPreferences.getString(CAPreference.USER_LAST_LOCATION_COUNTRY);
            requestParams.add(QuickCommonAPIs.FEED_LOCATION,location);
        } else {
           location = MessagingApp.application.getResources().getConfiguration().locale.getDisplayCountry(Locale.US);
            requestParams.put(QuickCommonAPIs.FEED_LOCATION, location);
        }

        // The language is the English display name of the device locale, for example "English"
        // rather than the code "en".
        String language = MessagingApp.application.getResources().getConfiguration().locale.getDisplayLanguage(Locale.US);
        requestParams.put(QuickCommonAPIs.FEED_LANGUAGE, language);

        return requestParams;
    }

    /**
     * Open polls are fetched from the poll endpoint, while closed ones are fetched from the
     * results endpoint; the boolean comes from the stored poll's status matched in makeFeedCalls.
     */
    public static String getPollUrl(boolean openPoll) {
        if (openPoll)
            return APIConstants.MEI_BASE_POLL_URL;
        else
            return WebService.GET_POLL_RESULTS;
    }

    /**
     * Inverse of getPollUrl(true): true only when the URL equals the open-poll endpoint, ignoring
     * case; the results URL gives false.
     */
    public static boolean isPollOpen(String url) {
        return url.equalsIgnoreCase(APIConstants.MEI_BASE_POLL_URL);
    }




    /**
     * Builds the poll fetch query: the poll id as text, a fixed "json" file type and the two
     * stored user ids, after which the four WebService helpers add further fields to the same
     * params object.
     */
    public static RequestParams getPollRequestParams(long pollId) {

        RequestParams requestParams = new RequestParams();
        requestParams.add("poll_id", String.valueOf(pollId));
        requestParams.put("filetype", "json");
        requestParams.add("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.add("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        WebService.addLocationParams(requestParams);
        WebService.addVersionToParams(requestParams);
        WebService.addFirebaseMessagingToken(requestParams);
        WebService.addLocaleToParams(requestParams);
        return requestParams;
    }



    /**
     * Collects up to five kinds of card for pendingMessage and stores them under its local message
     * id. The lookups run on other threads and report back through callbacks, so this method
     * blocks its caller's thread in a sleep loop until every flag is set. With an empty body after
     * cleaning, no request is made and three failed cards are stored at once.
     */
    public static void makeFeedCalls(Context mContext, CMessage pendingMessage) {

        // Describes the single poll or campaign matched in the body; the defaults stay when
        // nothing matches, and then no poll request is sent.
        boolean hasPoll = false;
        boolean isPollOpen = false;
        String pollType = "poll";
        long pollId = -1;
        // The stored polls and campaigns that the body is matched against; a null list skips poll
        // matching.
        ArrayList<PollItem> pollItemArrayList = PollsDBHelper.getInstance(mContext).getAllPollsItemArrayList();

        // Flags and cards are one-element arrays or final objects so that the anonymous callbacks
        // and the lambda can write to them; the flags are read by the wait loop near the end.
        boolean[] hasFinishedWolframCall = {false};
        // The three single cards are always added to the stored list, whether filled by a callback
        // or only marked failed.
        final RichCard wolframRichCard = new RichCard();

        final boolean[] hasFinishedCampaign = {false};
        final RichCard campaignRichCard = new RichCard();

        final boolean[] hasFinishedSmartLinks = {false};
        final RichCard smartLinkRichCard = new RichCard();

        String bodyToSend;

        boolean[] hasFinishedSearch = {false};
        ArrayList<RichCard> searchRichCards = new ArrayList<>();

        boolean[] hasFinishedNews = {false};
        ArrayList<RichCard> newsRichCards = new ArrayList<>();
        bodyToSend = pendingMessage.getContent();

        if (!TextUtils.isEmpty(bodyToSend)) {

            // The chain is else-if, so only the first marker type found is handled; a scheduled
            // message that also carries another tag keeps only its text before "[Scheduled]".
            if (SmsHelper.isScheduledMessaging(bodyToSend)) {
                // Keeps the text before the first marker: "See you at 6 [Scheduled]..." becomes
                // "See you at 6 ", and the trailing space goes at the trim below.
                bodyToSend = bodyToSend.split("\\[Scheduled]", -1)[0];
            } else if (SmsHelper.isExpiring(bodyToSend)) {
                bodyToSend = bodyToSend.split("\\[Expire]", -1)[0];
            } else if (SmsHelper.isDisappearingMessage(bodyToSend)) {
                bodyToSend = bodyToSend.split("\\[Disappearing]", -1)[0];
            } else if (SmsHelper.isDataMessage(bodyToSend)) {
                // Unlike the three markers above, these import and data tags are removed wherever
                // they appear and the text after them is kept.
                bodyToSend = bodyToSend.replace("[Data Messaging]", "");
            } else if (SmsHelper.isWhatsAppMessage(bodyToSend)) {
                bodyToSend = bodyToSend.replace("[WhatsApp Import]", "");
            } else if (SmsHelper.isLINEMessage(bodyToSend)) {
                bodyToSend = bodyToSend.replace("[LINE Import]", "");
            }

            // Removes flag tags with exactly one character after the colon, such as "[Flag:R]", in
            // any position.
            if (SmsHelper.isFlaggedMessage(bodyToSend))
                bodyToSend = bodyToSend.replaceAll("\\[Flag:.]", "");


        }
        // Trimming makes a body of only whitespace or only tags count as empty below.
        bodyToSend = bodyToSend.trim();

        // Nothing to look up: every flag is set so the wait loop ends at once, the three single
        // cards are stored as failed and both lists stay empty.
        if (bodyToSend.isEmpty()) {
            wolframRichCard.setSuccess(false);
            hasFinishedWolframCall[0] = true;
            campaignRichCard.setSuccess(false);
            hasFinishedCampaign[0] = true;
            smartLinkRichCard.setSuccess(false);
            hasFinishedSmartLinks[0] = true;
            hasFinishedSearch[0] = true;
            hasFinishedNews[0] = true;
        } else {
            // Effectively final copy of the cleaned body for use in the callbacks and the news
            // thread.
            String finalBodyToSend = bodyToSend;
            String linkOnlyBody = bodyToSend;

            String stringLink = "";
            String secondStringLink = "";
            boolean hasLink = false;
            // Entries are "query@-url" with an optional "@-secondUrl"
            String[] smartLinks = mContext.getResources().getStringArray(R.array.smart_link_list);
            // Every entry is tested, and each match overwrites the link, so when several queries
            // occur in the body the last matching entry in the resource array wins.
            for (String smartLink : smartLinks) {
                String linkQuery = "";
                String linkUrl = "";
                String theRest = "";
                boolean hasTheRest = false;
                // Each entry needs at least one "@-" separator; a third part becomes the second
                // link, and parts after the third are ignored.
                String[] parts = smartLink.split("@-");
                if (parts.length > 2) {
                    hasTheRest = true;
                    linkQuery = parts[0];
                    linkUrl = parts[1];
                    theRest = parts[2];
                }
                else{
                    linkQuery = parts[0];
                    linkUrl = parts[1];
                }
                StringBuilder regexBuilder = new StringBuilder();
                regexBuilder.append(".*\\b")
                        .append(Pattern.quote(linkQuery))
                        .append("\\b.*");

                Pattern linkPattern = Pattern.compile(regexBuilder.toString(), Pattern.CASE_INSENSITIVE);
                Matcher linkMatcher = linkPattern.matcher(linkOnlyBody);
                // The loop only sets the same values on each find, so a single match is enough to
                // choose this entry.
                while (linkMatcher.find()) {
                    hasLink = true;
                    stringLink = linkUrl;
                    if (hasTheRest) {
                        secondStringLink = theRest;
                    }
                }
            }

            Log.d(TAG, "poll " + bodyToSend);

            // Polls are matched on their description, campaigns on their title or, when the title
            // is too short, on their description; the first stored item that matches is chosen and
            // the loop stops.
            if (pollItemArrayList != null) {
                for (PollItem pollItem : pollItemArrayList) {

                    // Campaign types are compared ignoring case; items of any other type are never
                    // matched.
                    if (pollItem.getCampaignType().equalsIgnoreCase("poll")) {


                        if (pollItem.getDescription().isEmpty()) continue;

                        // Descriptions of one or two characters are not matched, so a short word
                        // cannot trigger a poll.
                        if (pollItem.getDescription().length() > 2) {


                            StringBuilder regexBuilder = new StringBuilder();
                            regexBuilder.append(".*\\b")
                                    .append(Pattern.quote(pollItem.getDescription()))
                                    .append("\\b.*");


                            Pattern pollPattern = Pattern.compile(regexBuilder.toString(), Pattern.CASE_INSENSITIVE);
                            Matcher pollMatcher = pollPattern.matcher(bodyToSend);


                            // The break inside makes this a single check: one find decides the
                            // match and copies the poll's id, type and whether its status is
                            // "open".
                            while (pollMatcher.find()) {
                                isPollOpen = pollItem.getStatus().equalsIgnoreCase("open");
                                hasPoll = true;
                                Log.d(TAG, "pollMatch " + bodyToSend);
                                pollId = pollItem.getPollId();
                                pollType = pollItem.getCampaignType();
                                break;
                            }

                            // Leaves the outer loop over stored items, so earlier items in the
                            // list take priority over later ones.
                            if (hasPoll) {
                                break;
                            }
                        }

                    }else if (pollItem.getCampaignType().equalsIgnoreCase("campaign")) {
                        // A title that is empty or at most two characters long cannot be matched,
                        // so the description is tried instead under the same length rule.
                        if (pollItem.getTitle().isEmpty() || pollItem.getTitle().length() <= 2){

                            if (pollItem.getDescription().isEmpty()) continue;

                            if (pollItem.getDescription().length() > 2) {

                                StringBuilder regexBuilder = new StringBuilder();
                                regexBuilder.append(".*\\b")
                                        .append(Pattern.quote(pollItem.getDescription()))
                                        .append("\\b.*");
                                Pattern pollPattern = Pattern.compile(regexBuilder.toString(), Pattern.CASE_INSENSITIVE);
                                Matcher pollMatcher = pollPattern.matcher(bodyToSend);
                                while (pollMatcher.find()) {
                                    isPollOpen = pollItem.getStatus().equalsIgnoreCase("open");
                                    hasPoll = true;
                                    Log.d(TAG, "pollMatch " + bodyToSend);
                                    pollId = pollItem.getPollId();
                                    pollType = pollItem.getCampaignType();
                                    break;
                                }
                                if (hasPoll) {
                                    break;
                                }
                            }


                        }
                        // A short title is never matched itself; when its description did not
                        // match either, the next item is tried.
                        if (pollItem.getTitle().isEmpty() || pollItem.getTitle().length() <= 2) continue;

                        // A campaign whose title is longer than two characters is matched on its
                        // title only; its description is not tried.
                        if (pollItem.getTitle().length() > 2) {


                            StringBuilder regexBuilder = new StringBuilder();
                            regexBuilder.append(".*\\b")
                                    .append(Pattern.quote(pollItem.getTitle()))
                                    .append("\\b.*");


                            Pattern pollPattern = Pattern.compile(regexBuilder.toString(), Pattern.CASE_INSENSITIVE);
                            Matcher pollMatcher = pollPattern.matcher(bodyToSend);


                            while (pollMatcher.find()) {
                                isPollOpen = pollItem.getStatus().equalsIgnoreCase("open");
                                hasPoll = true;
                                Log.d(TAG, "pollMatch " + bodyToSend);
                                pollId = pollItem.getPollId();
                                pollType = pollItem.getCampaignType();
                                break;
                            }

                            if (hasPoll) {
                                break;
                            }
                        }
                    }

                }
            }

            // One client instance sends the wolfram, search and poll requests.
            AsyncHttpClient asyncHttpClient = CACompatActivity.getSyncHttpClient2();

            // With third-party APIs turned off the Wolfram card is marked failed at once, without
            // a request.
            if (CAPreferences.getBoolean(CAPreference.IS_ENABLED_THIRD_PARTY_APIS)) {

                // Sends the cleaned body to the feed service as a "wolfram" query; every callback
                // path, including a null or unreadable response, ends with the wolfram flag set.
                asyncHttpClient.get(getFeedServicesUrl(), getFeedServicesRequestParams(bodyToSend,"wolfram"), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.d(TAG, "Success FeedServices call -> ");

                        // A null response leaves the card at its defaults.
                        if (response != null) {

                            try {
                                // All four fields must be present, or getString/getInt throws and
                                // the catch below marks the card failed.
                                String state = response.getString("state");
                                String message = response.getString("message");
                                String data = response.getString("data");
                                int errorCode = response.getInt("errorCode");

                                // Only errorCode 121 counts as a result; any other code under
                                // state "Success" gives a failed card. A state other than
                                // "Success" or "Fail" leaves the card at its defaults.
                                if (state.equals("Success")) {
                                    if (errorCode == 121) {
                                        // The "data" field holds JSON as a string, so it is parsed
                                        // again to read its "result" text.
                                        JSONObject jsonObject = new JSONObject(data);
                                        String extractedResponse = jsonObject.getString("result");

                                        wolframRichCard.setSuccess(true);
                                        wolframRichCard.setRichCardType("wolfram_type");
                                        // The card's title is the cleaned message body and its
                                        // content the result text, left unset when the result is
                                        // empty.
                                        wolframRichCard.setTitle(finalBodyToSend);

                                        if (!extractedResponse.isEmpty()) {
                                            wolframRichCard.setContent(extractedResponse);
                                        }
                                        String fullSearchUrl = null;
                                        try {
                                            // The footer opens a Wolfram|Alpha search for the same
                                            // body, URL-encoded in UTF-8; UTF-8 is a charset every
                                            // Java platform supports, so the fallback footer below
                                            // is for the checked exception only.
                                            fullSearchUrl = "https://www.wolframalpha.com/input/?i=" + URLEncoder.encode(finalBodyToSend, StandardCharsets.UTF_8.toString()) + "/?utm_source=messaging-app.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting";
                                            wolframRichCard.setFooter("Source: Wolfram|Alpha");
                                            wolframRichCard.setFooterUrlAction(fullSearchUrl);
                                        } catch (UnsupportedEncodingException e) {
                                            wolframRichCard.setFooter("Source: Wolfram|Alpha");
                                            wolframRichCard.setFooterUrlAction("https://www.wolframalpha.com/" + "/?utm_source=messaging-app.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting");
                                        }


                                    } else {
                                        wolframRichCard.setSuccess(false);
                                    }
                                    hasFinishedWolframCall[0] = true;

                                } else if (state.equals("Fail")) {
                                    wolframRichCard.setSuccess(false);
                                    hasFinishedWolframCall[0] = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                                wolframRichCard.setSuccess(false);

                                hasFinishedWolframCall[0] = true;
                            }


                        }
                        // Set after every success response, so a null response or an unexpected
                        // state still lets the wait loop end.
                        hasFinishedWolframCall[0] = true;
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Both failure overloads mark the card failed, whichever form the error
                        // body takes.
                        wolframRichCard.setSuccess(false);
                        hasFinishedWolframCall[0] = true;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        wolframRichCard.setSuccess(false);
                        hasFinishedWolframCall[0] = true;

                    }

                });

            } else {
                wolframRichCard.setSuccess(false);
                hasFinishedWolframCall[0] = true;
            }

            // Second feed-service request under the same setting, asking for "google_search"; it
            // adds to searchRichCards instead of filling one card.
            if (CAPreferences.getBoolean(CAPreference.IS_ENABLED_THIRD_PARTY_APIS)) {

                asyncHttpClient.get(getFeedServicesUrl(), getFeedServicesRequestParams(bodyToSend,"google_search"), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.d(TAG, "Success FeedServices call -> ");

                        if (response != null) {

                            try {
                                String state = response.getString("state");
                                String message = response.getString("message");
                                String data = response.getString("data");
                                int errorCode = response.getInt("errorCode");

                                if (state.equals("Success")) {
                                    if (errorCode == 121) {
                                        // The "result" text is a JSON array of cards that Gson
                                        // reads straight into RichCard objects.
                                        JSONObject jsonObject = new JSONObject(data);
                                        String extractedResponse = jsonObject.getString("result");
                                        Type listType = new TypeToken<ArrayList<RichCard>>() {
                                        }.getType();
                                        Gson gson = new Gson();
                                        ArrayList<RichCard> richCardArrayList = gson.fromJson(extractedResponse, listType);
                                        // Only cards that report success are kept, each tagged as
                                        // google_search_type; with errorCode other than 121 no
                                        // card is added but the flag is still set.
                                        for (RichCard richCard : richCardArrayList) {
                                            if (richCard.isSuccess()) {
                                                richCard.setRichCardType("google_search_type");
                                                searchRichCards.add(richCard);
                                            }
                                        }
                                    }
                                    hasFinishedSearch[0] = true;

                                } else if (state.equals("Fail")) {
                                    hasFinishedSearch[0] = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                                hasFinishedSearch[0] = true;
                            }


                        }
                        hasFinishedSearch[0] = true;
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        hasFinishedSearch[0] = true;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        hasFinishedSearch[0] = true;

                    }

                });

            } else {
                // With third-party APIs off, no search is sent and the list stays empty.
                hasFinishedSearch[0] = true;
            }

            // Bodies of four characters or fewer get no news: "okay" is skipped, while "hi there"
            // (eight characters) is searched.
            if( bodyToSend.length() <= 4){
                hasFinishedNews[0] = true;
            } else {
                // The download runs on a new thread, and the news flag is set from the download
                // and crawl callbacks or from the IOException catch.
                new Thread(() -> {
                    // The RSS feed is written to a private app file named with the current time to
                    // the second; the parser later reads it back by this name.
                    String tempNewsFilename = "textmei_news_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_.xml";
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = mContext.openFileOutput(tempNewsFilename, Context.MODE_PRIVATE);

                        // Downloads the RSS search for the cleaned body into the opened stream,
                        // then reports through the listener.
                        Downloader.DownloadFromUrl(getGoogleNewsUrl(finalBodyToSend), fileOutputStream, new GeneralResponseListener() {
                            @Override
                            public void onSuccess(String response) {


                                // The parser reads the saved file back into candidate news cards.
                                List<RichCard> newsModel = StreamNewsXmlParser.getNewsModelFromFile(mContext, tempNewsFilename);
                                if(!newsModel.isEmpty()){


                                    // At most one news item is kept: the first that reports
                                    // success. If none succeeds the list stays empty and
                                    // the crawl is skipped.
                                    for (RichCard item : newsModel) {
                                        if (item.isSuccess()) {
                                            newsRichCards.add(item);
                                            break;
                                        }
                                    }

                                    // The news flag is set from the crawl callback.
                                    if (newsRichCards.isEmpty()) {
                                        hasFinishedNews[0] = true;
                                    } else {
                                        crawlImage(newsRichCards, richCard -> hasFinishedNews[0] = true);
                                    }


                                    // The temporary file is removed once its items have been read;
                                    // a SecurityException only leaves the file in place and is
                                    // logged as scheduled.
                                    boolean deleted = false;
                                    try {
                                        deleted = mContext.deleteFile(tempNewsFilename);
                                    } catch (SecurityException se) {
                                        // Nothing to do
                                    }
                                    if (deleted) {
                                        Log.d(TAG, "Temp file deleted.");
                                    } else {
                                        Log.d(TAG, "Temp file scheduled for deletion.");
                                    }
                                } else {
                                    hasFinishedNews[0] = true;

                                }
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                // On a failed download the flag is set before the temporary file
                                // is removed, so the wait loop does not depend on the delete.
                                hasFinishedNews[0] = true;
                                boolean deleted = false;
                                try {
                                    deleted = mContext.deleteFile(tempNewsFilename);
                                } catch (SecurityException se) {
                                    // Nothing to do
                                }
                                if (deleted) {
                                    Log.d(TAG, "Temp file deleted.");
                                } else {
                                    Log.d(TAG, "Temp file scheduled for deletion.");
                                }

                            }
                        });
                    } catch (IOException e) {
                        // openFileOutput or the download can throw here; the flag is still set so
                        // the wait loop can end.
                        e.printStackTrace();
                        hasFinishedNews[0] = true;
                    }

                }).start();
            }


            // Fetches the matched poll, from the open-poll or results endpoint; every callback
            // path sets the campaign flag.
            if (hasPoll) {
                // Effectively final copies of the match results for the anonymous handler.
                boolean finalIsPollOpen = isPollOpen;
                long finalPollId = pollId;
                String finalPollType = pollType;
                asyncHttpClient.get(getPollUrl(isPollOpen), getPollRequestParams(pollId), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.d(TAG, "Success Fetch Poll -> " + finalBodyToSend);
                        if (response != null) {
                            Log.d(TAG, response.toString());
                            if (finalIsPollOpen) {
                                Poll poll;
                                try {
                                    // A response that holds an "error" key anywhere in its JSON
                                    // text is a failed card, tested on the serialized text before
                                    // any field is read.
                                    if (response.toString().contains("\"error\":")) {
                                        Log.d(TAG, "Poll Fetch Error -> " + response.toString());
                                        campaignRichCard.setSuccess(false);
                                        hasFinishedCampaign[0] = true;
                                    } else if (response.get("poll_id").toString().equalsIgnoreCase(String.valueOf(finalPollId))) {
                                        campaignRichCard.setSuccess(true);
                                        // Only the first question of the poll is shown; its
                                        // picture, the poll title and the question text fill the
                                        // card when present.
                                        poll = new Gson().fromJson(response.toString(), Poll.class);

                                        if (poll.getQuestions().get(0).isQuestionHasPicture()) {
                                            campaignRichCard.setLinkThumbnail((String) poll.getQuestions().get(0).getQuestionPictureUrl());
                                        }
                                        if (!poll.getPollTitle().isEmpty()) {
                                            campaignRichCard.setTitle(poll.getPollTitle());
                                        }
                                        if (!poll.getQuestions().get(0).getQuestionText().isEmpty()) {
                                            campaignRichCard.setContent(poll.getQuestions().get(0).getQuestionText());
                                        }

                                        // The sharing reward defaults to 5: a null value or the
                                        // literal text "null" keeps "5", "2.5" gives 2.5, and text
                                        // that will not parse, such as "abc", falls back to 5.
                                        String credits = "5";
                                        if (poll.getCreditsPerResponse() != null && !poll.getCreditsPerResponse().equalsIgnoreCase("null"))
                                            credits = poll.getCreditsPerResponse();
                                        double sharePoints = -1;

                                        try {
                                            sharePoints = Double.parseDouble(credits);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            sharePoints = 5;
                                        }

                                        campaignRichCard.setSharingReward(sharePoints);
                                        // The footer shows a string resource and opens a fixed web
                                        // address.
                                        campaignRichCard.setFooter(mContext.getString(R.string.community_user));
                                        campaignRichCard.setFooterUrlAction("https://www.messaging-app.example/?utm_source=messaging-app.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting");

                                        // Each choice of the first question becomes one action
                                        // button on the card.
                                        ArrayList<Choices> choices = poll.getQuestions().get(0).getChoices();
                                        ArrayList<RichCardsActions> richCardsActions = new ArrayList<>();
                                        boolean isChoiceHasPicture = false;

                                        // If any choice has a picture, the first loop is used,
                                        // which also copies each choice's picture URL into its
                                        // action; otherwise the second loop builds the same
                                        // actions without thumbnails.
                                        for (Choices enumerate : choices) {
                                            if (enumerate.isChoiceHasPicture()) {
                                                isChoiceHasPicture = true;
                                                break;
                                            }
                                        }
                                        if (isChoiceHasPicture) {
                                            for (Choices choice : choices) {
                                                RichCardsActions action = new RichCardsActions();
                                                // The label is the choice text without its first
                                                // link and with the first letter upper-cased; when
                                                // the text is only the link, the link itself is the
                                                // label, so "yes please" becomes "Yes please".
                                                String firstLink = MessageUtils.extractLink(choice.getChoiceText());
                                                if (firstLink != null && !firstLink.isEmpty()) {
                                                    String choiceWithoutUrl = choice.getChoiceText().replace(firstLink, "");
                                                    if (choiceWithoutUrl.isEmpty()) {
                                                        choiceWithoutUrl = firstLink;
                                                    }


                                                    action.setUrlToWebAction(firstLink);
                                                    action.setTextAction(String.format("%s%s", choiceWithoutUrl.substring(0, 1).toUpperCase(), choiceWithoutUrl.substring(1)));
                                                } else {
                                                    action.setTextAction(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                                }

                                                // A prefix such as "smsto:5551234 Text me" replaces
                                                // the label with the text after the number, "Text
                                                // me"; if nothing follows the number the label
                                                // stays.
                                                RCSActionType actionType = extractType(choice.getChoiceText());
                                                if (actionType != null) {
                                                    if (actionType.equals(RCSActionType.composeAction)) {
                                                        String number = extractNumber(choice.getChoiceText());
                                                        action.setNumberToMessageAction(number);
                                                        if (choice.getChoiceText().startsWith("smsto:")
                                                                && !choice.getChoiceText().replace("smsto:" + number, "").trim().isEmpty()) {
                                                            action.setTextAction(String.format("%s%s", choice.getChoiceText().replace("smsto:" + number, "").trim().substring(0, 1).toUpperCase(), choice.getChoiceText().replace("smsto:" + number, "").trim().substring(1)));
                                                        }
                                                    } else if (actionType.equals(RCSActionType.dialerAction)) {
                                                        // A dial prefix sets the call number; for a text
                                                        // starting with "callto:" the label becomes the
                                                        // rest, so "callto:5551234 Call us" shows "Call us".
                                                        String number = extractNumber(choice.getChoiceText());
                                                        action.setNumberToCallAction(number);
                                                        if (choice.getChoiceText().startsWith("callto:")) {
                                                            action.setTextAction(String.format("%s%s", choice.getChoiceText().replace("callto:" + number, "").trim().substring(0, 1).toUpperCase(), choice.getChoiceText().replace("callto:" + number, "").trim().substring(1)));
                                                        }
                                                    } else if (actionType.equals(RCSActionType.urlAction)) {
                                                        // A "urlto" choice opens the first link found in its
                                                        // text, and the label becomes the text after
                                                        // "urlto:" plus that link.
                                                        String url = MessageUtils.extractLink(choice.getChoiceText());
                                                        action.setUrlToWebAction(MessageUtils.extractLink(choice.getChoiceText()));
                                                        if (choice.getChoiceText().startsWith("urlto:")) {
                                                            action.setTextAction(String.format("%s%s", choice.getChoiceText().replace("urlto:" + url, "").trim().substring(0, 1).toUpperCase(), choice.getChoiceText().replace("urlto:" + url, "").trim().substring(1)));
                                                        }
                                                    }
                                                }
                                                // In this loop only, a non-empty choice picture URL
                                                // becomes the action's thumbnail.
                                                String imageUrl = choice.getChoicePictureUrl();
                                                if (imageUrl != null && !imageUrl.isEmpty()) {
                                                    action.setThumbnailLink(imageUrl);
                                                }
                                                // Each action carries the poll, question and choice
                                                // ids and orders, plus the choice's end-poll
                                                // setting.
                                                action.setPollId(poll.getPollId());
                                                action.setEndPoll(choice.isEndPoll());
                                                action.setChoiceId(choice.getChoiceId());
                                                action.setChoiceOrder(choice.getChoiceOrder());
                                                action.setQuestionId(poll.getQuestions().get(0).getQuestionId());
                                                action.setQuestionOrder(poll.getQuestions().get(0).getQuestionOrder());
                                                richCardsActions.add(action);
                                            }

                                            campaignRichCard.setActions(richCardsActions);

                                        } else {

                                            // Same label and action rules as the loop above,
                                            // without thumbnails.
                                            for (Choices choice : choices) {
                                                RichCardsActions action = new RichCardsActions();
                                                String firstLink = MessageUtils.extractLink(choice.getChoiceText());
                                                if (firstLink != null && !firstLink.isEmpty()) {
                                                    String choiceWithoutUrl = choice.getChoiceText().replace(firstLink, "");
                                                    if (choiceWithoutUrl.isEmpty()) {
                                                        choiceWithoutUrl = firstLink;
                                                    }

                                                    action.setUrlToWebAction(firstLink);
                                                    action.setTextAction(String.format("%s%s", choiceWithoutUrl.substring(0, 1).toUpperCase(), choiceWithoutUrl.substring(1)));
                                                } else {
                                                    action.setTextAction(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                                }

                                                RCSActionType actionType = extractType(choice.getChoiceText());
                                                if (actionType != null) {
                                                    if (actionType.equals(RCSActionType.composeAction)) {
                                                        String number = extractNumber(choice.getChoiceText());
                                                        action.setNumberToMessageAction(number);
                                                        if (choice.getChoiceText().startsWith("smsto:")
                                                                && !choice.getChoiceText().replace("smsto:" + number, "").trim().isEmpty()) {
                                                            action.setTextAction(String.format("%s%s", choice.getChoiceText().replace("smsto:" + number, "").trim().substring(0, 1).toUpperCase(), choice.getChoiceText().replace("smsto:" + number, "").trim().substring(1)));
                                                        }
                                                    } else if (actionType.equals(RCSActionType.dialerAction)) {
                                                        String number = extractNumber(choice.getChoiceText());
                                                        action.setNumberToCallAction(number);
                                                        if (choice.getChoiceText().startsWith("callto:")) {
                                                            action.setTextAction(String.format("%s%s", choice.getChoiceText().replace("callto:" + number, "").trim().substring(0, 1).toUpperCase(), choice.getChoiceText().replace("callto:" + number, "").trim().substring(1)));
                                                        }
                                                    } else if (actionType.equals(RCSActionType.urlAction)) {
                                                        String url = MessageUtils.extractLink(choice.getChoiceText());
                                                        action.setUrlToWebAction(MessageUtils.extractLink(choice.getChoiceText()));
                                                        if (choice.getChoiceText().startsWith("urlto:")) {
                                                            action.setTextAction(String.format("%s%s", choice.getChoiceText().replace("urlto:" + url, "").trim().substring(0, 1).toUpperCase(), choice.getChoiceText().replace("urlto:" + url, "").trim().substring(1)));
                                                        }
                                                    }
                                                }
                                                action.setPollId(poll.getPollId());
                                                action.setEndPoll(choice.isEndPoll());
                                                action.setChoiceId(choice.getChoiceId());
                                                action.setChoiceOrder(choice.getChoiceOrder());
                                                action.setQuestionId(poll.getQuestions().get(0).getQuestionId());
                                                action.setQuestionOrder(poll.getQuestions().get(0).getQuestionOrder());
                                                richCardsActions.add(action);
                                            }
                                            campaignRichCard.setActions(richCardsActions);
                                        }
                                        // A matched campaign shows as a stream card and a matched
                                        // poll as an open poll card.
                                        campaignRichCard.setRichCardType(finalPollType.equalsIgnoreCase("campaign") ? "stream_card_type" : "poll_open_type");
                                        hasFinishedCampaign[0] = true;
                                    } else {
                                        campaignRichCard.setSuccess(false);
                                        hasFinishedCampaign[0] = true;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    campaignRichCard.setSuccess(false);
                                    hasFinishedCampaign[0] = true;
                                }

                            } else {
                                // A closed poll: the results endpoint's reply becomes a results
                                // card built from its first question.
                                PollResult pollResult;
                                // An error reply only marks the card failed here; the flag is set
                                // after this if-else.
                                if (response.toString().contains("\"error\":")) {
                                    Log.d(TAG, "Poll Fetch Error -> " + response.toString());
                                    campaignRichCard.setSuccess(false);
                                } else {
                                    // Gson maps the reply onto PollResult; the first question and
                                    // the result type drive the rest of this branch.
                                    pollResult = new Gson().fromJson(response.toString(), PollResult.class);
                                    QuestionsItem questionsItem = pollResult.getQuestions().get(0);
                                    String resultType = pollResult.getResultType();

                                    campaignRichCard.setSuccess(true);

                                    campaignRichCard.setTitle(questionsItem.getQuestionText());

                                    if (questionsItem.isHasQuestionPicture()) {
                                        campaignRichCard.setLinkThumbnail((String) questionsItem.getQuestionPictureUrl());
                                    }

                                    // Choices take priority over text answers; a question with
                                    // neither still gets its card type and extra data below.
                                    if (questionsItem.choices != null && questionsItem.choices.size() > 0) {

                                        ArrayList list = new ArrayList<>();
                                        // For "detailed" results, every choice's respondents are
                                        // gathered into one list, each tagged with its choice's
                                        // index: respondents of the first choice get 0, of the
                                        // second 1.
                                        if (resultType.equalsIgnoreCase("detailed")) {
                                            if (questionsItem.choices != null && questionsItem.choices.size() > 0) {
                                                for (int i = 0; i < questionsItem.choices.size(); i++) {
                                                    ArrayList<RespondentsItem> list1 = questionsItem.choices.get(i).respondents;
                                                    for (RespondentsItem itm : list1) {
                                                        itm.choicePosition = i;
                                                    }
                                                    list.addAll(list1);
                                                }
                                            } else {
                                                ArrayList<TextAnswersItem> answersItems = questionsItem.textAnswers;
                                                for (int i = 0; i < answersItems.size(); i++) {
                                                    TextAnswersItem textAnswersItem = answersItems.get(i);
                                                    textAnswersItem.choicePosition = i;
                                                }

                                                list.addAll(answersItems);
                                            }
                                        }

                                        // The gathered list, empty unless results are detailed, is
                                        // handed with the question and the card to the two
                                        // StreamListFragment helpers.
                                        StreamListFragment.setComplementaryData(mContext, questionsItem, pollResult, list, campaignRichCard);

                                        StreamListFragment.setCountAndPercent(pollResult, list, questionsItem);

                                        // The choices are sorted in place after counts are set,
                                        // before the question is serialized into the card below.
                                        Collections.sort(questionsItem.choices);
                                    } else if (questionsItem.textAnswers != null && questionsItem.textAnswers.size() > 0) {

                                        ArrayList list = new ArrayList<>();
                                        if (resultType.equalsIgnoreCase("detailed")) {
                                            ArrayList<TextAnswersItem> answersItems = questionsItem.textAnswers;

                                            for (int i = 0; i < answersItems.size(); i++) {
                                                TextAnswersItem textAnswersItem = answersItems.get(i);
                                                textAnswersItem.choicePosition = i;
                                            }

                                            list.addAll(answersItems);
                                        }
                                        StreamListFragment.setComplementaryData(mContext, questionsItem, pollResult, list, campaignRichCard);
                                    }
                                    // A choice question stores the serialized question as extra
                                    // data and a poll summary as second extra data; a closed
                                    // campaign and a closed poll get different card types.
                                    if ("choice".equals(questionsItem.questionType)) { // If question is CHOICE LIST
                                        campaignRichCard.setRichCardType(finalPollType.equalsIgnoreCase("campaign") ? "stream_card_closed_type" : "poll_result_type");
                                        campaignRichCard.setRichCardExtraData(new Gson().toJson(questionsItem, QuestionsItem.class));
                                        // The summary keeps only id, status, title and SMS type
                                        // from the result.
                                        PollItem item = new PollItem();
                                        item.setPollId(pollResult.getPollId());
                                        item.setStatus(pollResult.getStatus());
                                        item.setTitle(pollResult.getTitle());
                                        item.setSmsType(pollResult.isSmsType());
                                        campaignRichCard.setRichCardExtraData2(new Gson().toJson(item, PollItem.class));

                                    } else { // If question is FREE_TEXT
                                        // A free-text question stores the summary as its first
                                        // extra data and a preview of answers as the second.
                                        campaignRichCard.setRichCardType("poll_result_type_free_text");

                                        PollItem item = new PollItem();
                                        item.setPollId(pollResult.getPollId());
                                        item.setStatus(pollResult.getStatus());
                                        item.setTitle(pollResult.getTitle());
                                        item.setSmsType(pollResult.isSmsType());

                                        campaignRichCard.setRichCardExtraData(new Gson().toJson(item, PollItem.class));

                                        // Takes at most four answers in their listed order and
                                        // joins them with " | ": answers a, b, c, d, e give "a | b
                                        // | c | d".
                                        ArrayList<String> stringArrayList = new ArrayList<>();
                                        if (questionsItem.getTextAnswers().size() <= 4) {
                                            for (TextAnswersItem itm : questionsItem.getTextAnswers()) {
                                                stringArrayList.add(itm.getText());
                                            }
                                        } else {
                                            for (int i = 0; i < 4; i++) {
                                                TextAnswersItem textAnswersItem = questionsItem.textAnswers.get(i);
                                                stringArrayList.add(textAnswersItem.getText());
                                            }
                                        }

                                        campaignRichCard.setRichCardExtraData2(android.text.TextUtils.join(" | ", stringArrayList));
                                    }
                                    campaignRichCard.setSuccess(true);

                                }

                                hasFinishedCampaign[0] = true;
                            }
                        } else {
                            // A null success response gives a failed card.
                            campaignRichCard.setSuccess(false);
                            hasFinishedCampaign[0] = true;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // The error text is built only for the log line; the card is marked failed
                        // either way.
                        String serverResponse = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                        campaignRichCard.setSuccess(false);
                        hasFinishedCampaign[0] = true;
                        Log.d(TAG, "Failed Poll Fetching -> " + serverResponse);


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        campaignRichCard.setSuccess(false);
                        hasFinishedCampaign[0] = true;
                    }

                });
            } else {
                // No matched poll: the campaign card is failed and no poll request is sent.
                campaignRichCard.setSuccess(false);
                hasFinishedCampaign[0] = true;
            }


            // Fetches a preview of the chosen smart link into smartLinkRichCard.
            if (hasLink) {
                TextCrawler slCrawler = new TextCrawler();


                slCrawler.makePreview(new LinkPreviewCallback() {

                    @Override
                    public void onPre() {
                    }

                    @Override
                    public void onPos(SourceContent sourceContent, boolean b) {
                        // A true flag from the crawler, an empty final URL or an unsuccessful
                        // crawl gives a failed card.
                        if (b || sourceContent.getFinalUrl().equals("") || !sourceContent.isSuccess()) {
                            smartLinkRichCard.setSuccess(false);
                            hasFinishedSmartLinks[0] = true;
                        } else {


                            smartLinkRichCard.setSuccess(true);
                            // A page with an image but no title or description yields a card with
                            // only a thumbnail, and the flag is set before returning.
                            if (sourceContent.getImages().size() > 0) {
                                if (!sourceContent.getDescription().isEmpty() || !sourceContent.getTitle().isEmpty()) {
                                    smartLinkRichCard.setLinkThumbnail(sourceContent.getImages().get(0));
                                } else {
                                    smartLinkRichCard.setLinkThumbnail(sourceContent.getImages().get(0));
                                    hasFinishedSmartLinks[0] = true;
                                    return;
                                }
                            }
                            if (!sourceContent.getTitle().isEmpty()) {
                                smartLinkRichCard.setTitle(sourceContent.getTitle());
                            }
                           if (!sourceContent.getDescription().isEmpty()) {
                                smartLinkRichCard.setContent(sourceContent.getDescription());
                            }
                            // The footer shows the page's canonical URL when the crawler found
                            // one.
                            if (!sourceContent.getCannonicalUrl().isEmpty()) {
                                smartLinkRichCard.setFooter(sourceContent.getCannonicalUrl());
                            }

                            hasFinishedSmartLinks[0] = true;

                        }
                    }
                }, stringLink, 1);

                // The optional second link is crawled into its own card, stored on its own through
                // insertCards; it has no flag, so the wait loop and the main card list do not
                // include it.
                if (!secondStringLink.isEmpty()){
                    TextCrawler slCrawler2 = new TextCrawler();

                    slCrawler2.makePreview(new LinkPreviewCallback() {

                        @Override
                        public void onPre() {
                        }

                        @Override
                        public void onPos(SourceContent sourceContent, boolean b) {
                            // A failed crawl of the second link stores nothing.
                            if (b || sourceContent.getFinalUrl().equals("") || !sourceContent.isSuccess()) { // do nothing
                            } else {
                                RichCard richCard = new RichCard();

                                richCard.setSuccess(true);
                                if (sourceContent.getImages().size() > 0) {
                                    if (!sourceContent.getDescription().isEmpty() || !sourceContent.getTitle().isEmpty()) {
                                        richCard.setLinkThumbnail(sourceContent.getImages().get(0));
                                    } else {
                                        richCard.setLinkThumbnail(sourceContent.getImages().get(0));
                                        // An image-only page returns before the card is stored, so
                                        // no second card is inserted in that case.
                                        return;
                                    }
                                }
                                if (!sourceContent.getTitle().isEmpty()) {
                                    richCard.setTitle(sourceContent.getTitle());
                                }
                                if (!sourceContent.getDescription().isEmpty()) {
                                    richCard.setContent(sourceContent.getDescription());
                                }
                                if (!sourceContent.getCannonicalUrl().isEmpty()) {
                                    richCard.setFooter(sourceContent.getCannonicalUrl());
                                }
                                ArrayList<RichCard> richCards = new ArrayList<>();

                                richCards.add(richCard);
                                NewMessagesCheckJob.insertCards(mContext, pendingMessage.getLocalMessageId(), richCards);
                            }
                        }
                    }, secondStringLink, 1);
                }


            } else {
                // No smart-link query matched the body, so the card is failed and no crawl is
                // made.
                smartLinkRichCard.setSuccess(false);
                hasFinishedSmartLinks[0] = true;
            }
        }
        // Waits while any of the feed calls has not reported completion
        while (!hasFinishedCampaign[0] || !hasFinishedSmartLinks[0] || !hasFinishedWolframCall[0] || !hasFinishedSearch[0] || !hasFinishedNews[0]) {
            try {
                // Checks every 100 ms; an interrupt is only printed and waiting goes on, so the
                // loop ends only when all five flags are set.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // The stored order is fixed: campaign, smart link, wolfram, then all search cards and at
        // most one news card; failed single cards are included too.
        ArrayList<RichCard> richCards = new ArrayList<>();
        richCards.add(campaignRichCard);
        richCards.add(smartLinkRichCard);
        richCards.add(wolframRichCard);
        richCards.addAll(searchRichCards);
        richCards.addAll(newsRichCards);

        NewMessagesCheckJob.insertCards(mContext, pendingMessage.getLocalMessageId(), richCards);


    }

    /**
     * Crawls the link in the footer action of the first news card and fills its image, description
     * and footer. The list must not be empty.
     */
    static void crawlImage(ArrayList<RichCard> newsRichCards, StreamResponseListener streamResponseListener) {
        // Crawls the first card's footer URL action; every path calls onDone exactly once, which
        // makeFeedCalls uses to set the news flag.
        TextCrawler slCrawler = new TextCrawler();


        slCrawler.makePreview(new LinkPreviewCallback() {

            @Override
            public void onPre() {
            }

            @Override
            public void onPos(SourceContent sourceContent, boolean b) {
                // On a failed crawl the card is passed on unchanged.
                if (b || sourceContent.getFinalUrl().equals("") || !sourceContent.isSuccess()) {
                    streamResponseListener.onDone(newsRichCards.get(0));
                } else {


                    // A successful crawl marks the card successful before any field is filled.
                    newsRichCards.get(0).setSuccess(true);
                    if (sourceContent.getImages().size() > 0) {
                        if (!sourceContent.getDescription().isEmpty() || !sourceContent.getTitle().isEmpty()) {
                            newsRichCards.get(0).setLinkThumbnail(sourceContent.getImages().get(0));
                        } else {
                            // With an image but no title or description, only the thumbnail is set
                            // before finishing.
                            newsRichCards.get(0).setLinkThumbnail(sourceContent.getImages().get(0));
                            streamResponseListener.onDone(newsRichCards.get(0));
                            return;
                        }
                    }

                    // Description and canonical URL replace the card's content and footer only
                    // when non-empty; the title is never changed here.
                    if (!sourceContent.getDescription().isEmpty()) {
                        newsRichCards.get(0).setContent(sourceContent.getDescription());
                    }
                    if (!sourceContent.getCannonicalUrl().isEmpty()) {
                        newsRichCards.get(0).setFooter(sourceContent.getCannonicalUrl());
                    }


                    streamResponseListener.onDone(newsRichCards.get(0));

                }
            }
        }, newsRichCards.get(0).getFooterUrlAction(), 1);

    }

    /**
     * Maps a case-insensitive prefix to an action type: "smsto", "sms" or "message" to compose,
     * "callto" or "call" to dialer, "urlto" to URL, anything else to null. Matching is by prefix
     * alone, so text starting "Calling" also maps to dialer.
     */
    public static RCSActionType extractType(String input) {
        String message = input.toLowerCase();
        RCSActionType actionType = null;
        // "sms" already covers every "smsto" text, so the longer test never changes the result.
        if (message.startsWith("smsto") || message.startsWith("sms") || message.startsWith("message")) {
            actionType = RCSActionType.composeAction;
        } else if (message.startsWith("callto") || message.startsWith("call")) {
            actionType = RCSActionType.dialerAction;
        } else if (message.startsWith("urlto")) {
            actionType = RCSActionType.urlAction;
        }

        return actionType;

    }

    /**
     * Returns the first word after a known prefix in the lowercased text, or null when no prefix
     * matches. "SMSTO:5551234 Text me" gives "5551234", and "call:555 now" gives "555".
     */
    public static String extractNumber(String input) {
        String number = null;
        String message = input.toLowerCase();
        if (message.startsWith("smsto") || message.startsWith("callto")) {
            // Both "smsto:" and "callto:" are stripped in both cases; a text starting "smsto" or
            // "callto" without the colon keeps those letters in the number.
            number = message.replace("smsto:", "").replace("callto:", "");
        } else if (message.startsWith("sms") || message.startsWith("call")) {
            number = message.replace("sms:", "").replace("call:", "");
        } else if (message.startsWith("message")) {
            number = message.replace("message:", "");
        }
        // Only the text up to the first space is kept as the number.
        if (number != null)
            number = number.split(" ")[0];

        if (number == null)
            return null;
        else
            return "" + Html.fromHtml(number);
    }

    /**
     * Builds the news search URL from the base, the query and the stored ISO country code with the
     * device language. For "mars rover" with language "en" and code "US" it gives the base +
     * "mars+rover+when:7d?hl=en&gl=US&ceid=US%3Aen".
     */
    public static String getGoogleNewsUrl(String query) {

        String countryCode = CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE);
        String lang = MessagingApp.application.getResources().getConfiguration().locale.getLanguage();
        String options = "?hl=" + lang + "&gl=" + countryCode + "&ceid=" + countryCode + "%3A" + lang;

        try {
            // URLEncoder turns spaces into "+" and escapes other reserved characters; the fallback
            // appends the query raw.
            return GOOGLE_RSS_QUERY + URLEncoder.encode(query, "utf-8") + "+when:7d" + options;
        } catch (UnsupportedEncodingException e) {
            return GOOGLE_RSS_QUERY + query + "+when:7d" + options;

        }


    }

    /**
     * Returns an HTML page holding a fixed ad widget iframe, with the product code in the template
     * replaced by asinKeyword.
     */
    public static String getAmazonAdsScript(String asinKeyword){
        String amazontScript = "<html><head><title>Ad</title></head><body><p align=\"center\"><iframe style=\"width:120px;height:240px;\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"no\" frameborder=\"0\" src=\"https://ws-na.amazon-adsystem.com/widgets/q?ServiceVersion=20070822&OneJS=1&Operation=GetAdHtml&MarketPlace=US&source=ac&ref=tf_til&ad_type=product_link&tracking_id=YOUR_TRACKING_ID&marketplace=amazon&region=US&placement=B07FZ8S74R&asins=B07FZ8S74R&linkId=YOUR_LINK_ID&show_border=false&link_opens_in_new_window=true&price_color=333333&title_color=0066c0&bg_color=ffffff\">\n" +
                "    </iframe></p></body></html>";

        // Every occurrence of the template code, both in the placement and in the product list, is
        // replaced; asinKeyword is used as a regex replacement, so a "$" or backslash in it is
        // treated specially.
        amazontScript = amazontScript.replaceAll("B07FZ8S74R",asinKeyword);
        return amazontScript;

    }


}
