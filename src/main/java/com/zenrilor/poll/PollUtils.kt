/*
 * Fetches the user's poll list over HTTP, hands the parsed result to PollsDBHelper and then
 * reports the raw JSON or an error message to the caller's listener. It also formats poll date
 * strings and opens SurveyCreatorActivity pre-filled from a message. isRunning is raised when a
 * fetch starts and lowered in each response handler. All createPollCampaign overloads pass the
 * question text under "campaign_poll_question", an optional picture Uri under
 * "campaign_poll_question_picture" and "stream_card". Every overload except the MessageItem one
 * first requires the MEI_DATA_LOGGED_IN preference.
 */
package com.zenrilor.poll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.login.LoginActivity
import com.zenrilor.messaging.ui.messagelist.MessageItem
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.CursorUtils
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.activities.PollListingActivity
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollItems
import com.zenrilor.surveyui.activities.SurveyCreatorActivity
import cz.msebera.android.httpclient.Header
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object PollUtils {

    /**
     * Set true when fetchPollList sends its request and false in onSuccess and both onFailure
     * handlers, so callers can read it to tell whether a fetch is still pending.
     */
    @JvmStatic
    var isRunning = false

    @JvmStatic
    fun fetchPollList(mContext: Context, listener: OptPollingResponseListener) {
        isRunning = true
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        // Off the main thread the request goes through syncHttpClient2, and on the main thread
        // through asyncHttpClient2; the safe call below sends nothing when the chosen client is
        // null.
        val client: AsyncHttpClient? =
            if (Looper.myLooper() != Looper.getMainLooper()) CACompatActivity.syncHttpClient2
            else CACompatActivity.asyncHttpClient2

        client?.get(WebService.GET_POLL_LIST_FOR_USER, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                Log.d(PollListingActivity.TAG, "fetchPollList -> Success")
                // A null body skips both the database write and the listener, but isRunning is
                // still cleared below.
                if (response != null) {
                    // The body is parsed into PollItems and stored before the listener is called,
                    // so a listener that reads PollsDBHelper already sees the new polls.
                    val pollItems = Gson().fromJson(response.toString(), PollItems::class.java)
                    PollsDBHelper.getInstance(mContext).add(pollItems)
                    listener.onSuccess(response.toString())
                }
                isRunning = false
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                val errorMessage = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(PollListingActivity.TAG, "fetchPollList -> Fail -> $errorMessage")
                listener.onFailure(errorMessage)
                isRunning = false
            }

            // This overload handles a response whose body is not a JSON object; the listener is
            // told only when a throwable is present, while isRunning is cleared either way.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                super.onFailure(statusCode, headers, responseString, throwable)
                val apiErrorUtils = ApiErrorUtils()
                if (throwable != null) {
                    val errorMessage = apiErrorUtils.getErrorMessage(throwable, statusCode)
                    listener.onFailure(errorMessage)
                    Log.d(PollListingActivity.TAG, "fetchPollList -> Fail -> $errorMessage")
                }
                isRunning = false
            }
        })
    }

    /**
     * Any failure returns "", including a null inputDate, a pattern that does not match the text,
     * a null pattern or a parse result of null.
     */
    fun formatDate(inputDate: String?, inputFormat: String?, outputFormat: String?): String {
        return try {
            val inputDateFormat = SimpleDateFormat(inputFormat, Locale.getDefault())
            val outputDateFormat = SimpleDateFormat(outputFormat, Locale.getDefault())
            val date: Date? = inputDateFormat.parse(inputDate)
            outputDateFormat.format(date).toString()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns "" for null or blank input; otherwise a relative timestamp, or the absolute "MMM dd,
     * yyyy hh:mm a" form when that cannot be produced.
     */
    @JvmStatic
    fun formatRelative(inputDate: String?): String {
        if (inputDate.isNullOrBlank()) return ""

        try {
            // The pattern ends with a literal dot, so the text must have one right after the
            // seconds; any characters after that dot are not read.
            val date = SimpleDateFormat("yyyy-MM-dd hh:mm:ss.", Locale.getDefault()).parse(inputDate)
            if (date == null) return formatDate(inputDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            // If getRelativeTimestamp returns null, the !! throws, and the catch below falls back
            // to the absolute format.
            return DateFormatter.getRelativeTimestamp(date.time)!!
        } catch (e: Exception) {
            return formatDate(inputDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
        }
    }

    /** The date that matches the poll's status, falling back to its created date. */
    @JvmStatic
    fun relevantDateFor(pollItem: PollItem): String? {
        // Status is compared without regard to case, and a null status counts as "". For example,
        // status "Closed" with a blank closedDate falls through to createdDate, which may itself
        // be null.
        return when {
            (pollItem.status ?: "").equals("open", true) -> pollItem.openedDate
            (pollItem.status ?: "").equals("closed", true) -> pollItem.closedDate
            (pollItem.status ?: "").equals("approved", true) -> pollItem.approveDate
            (pollItem.status ?: "").equals("rejected", true) -> pollItem.rejectedDate
            else -> pollItem.createdDate
        }?.takeIf { it.isNotBlank() } ?: pollItem.createdDate
    }

    /**
     * This overload does not check the login preference. Text comes from the SMS body or the
     * slideshow text, with the "[Data Messaging]" marker removed.
     */
    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, messageItem: MessageItem, showCard: Boolean) {
        var text = ""
        if (messageItem.isSms) {
            text = messageItem.mBody.replace("[Data Messaging]", "")
        } else if (messageItem.mSlideshow != null && messageItem.mSlideshow.hasText()) {
            text = messageItem.mSlideshow.text.replace("[Data Messaging]", "")
        }
        val intent = Intent(mContext, SurveyCreatorActivity::class.java)
        intent.putExtra("campaign_poll_question", text)
        intent.putExtra("stream_card", showCard)
        if (MessageUtils.haveSomethingToCopyToSDCard(mContext, messageItem.mMsgId)) {
            // The projection fixes column 0 as _id, column 1 as _data and column 2 as ct, and the
            // reads below use those indexes.
            val cursor = mContext.contentResolver.query(Uri.parse("content://mms/part/"), arrayOf("_id", "_data", "ct"), "mid=" + messageItem.mMsgId, null, null)
            var imageUri: Uri? = null
            if (CursorUtils.isValid(cursor)) {
                if (cursor!!.moveToFirst()) {
                    do {
                        val contentType = cursor.getString(2)
                        val imageData = cursor.getString(1)
                        // The first part that is neither plain text nor SMIL and has stored data
                        // is used as the picture, and the loop stops there.
                        if (contentType != "text/plain" && contentType != "application/smil" && !TextUtils.isEmpty(imageData)) {
                            imageUri = Uri.parse("content://mms/part/" + cursor.getString(0))
                            break
                        }
                    } while (cursor.moveToNext())
                }
            }
            // When no part qualifies, imageUri is still null and is put as the extra anyway.
            intent.putExtra("campaign_poll_question_picture", imageUri)
        }
        mContext.startActivity(intent)
    }

    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, messageItem: Message, showCard: Boolean = false) {
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            val intent = Intent(mContext, SurveyCreatorActivity::class.java)
            if (messageItem.mimeType == MimeType.TEXT_PLAIN)
                intent.putExtra("campaign_poll_question", messageItem.data)
            else
                intent.putExtra("campaign_poll_question_picture", Uri.parse(messageItem.data))
            intent.putExtra("stream_card", showCard)
            mContext.startActivity(intent)
        } else {
            // When the user is not logged in, a snackbar with a login action is shown instead; the
            // action opens LoginActivity in a new task.
            Console.showSnackBar(mContext, mContext.getString(R.string.login_to_do_that), 5, true, mContext.getString(R.string.login)) { v ->
                val intent = Intent(mContext, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            }
        }
    }

    /**
     * mBody may be null, in which case the question extra is put as null.
     */
    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, mBody: String?, attachmentData: String?, showCard: Boolean) {
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            val intent = Intent(mContext, SurveyCreatorActivity::class.java)
            intent.putExtra("campaign_poll_question", mBody)
            // Uri.parse throws on null, so the picture is added only when an attachment is given.
            if (attachmentData != null)
                intent.putExtra("campaign_poll_question_picture", Uri.parse(attachmentData))
            intent.putExtra("stream_card", showCard)
            mContext.startActivity(intent)
        } else {
            Console.showSnackBar(mContext, mContext.getString(R.string.login_to_do_that), 5, true, mContext.getString(R.string.login)) { v ->
                val intent = Intent(mContext, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            }
        }
    }

    /**
     * Same login gate as the overloads above, but only the question text and the card flag are
     * passed.
     */
    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, mBody: String, showCard: Boolean) {
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            val intent = Intent(mContext, SurveyCreatorActivity::class.java)
            intent.putExtra("campaign_poll_question", mBody)
            intent.putExtra("stream_card", showCard)
            mContext.startActivity(intent)
        } else {
            Console.showSnackBar(mContext, mContext.getString(R.string.login_to_do_that), 5, true, mContext.getString(R.string.login)) { v ->
                val intent = Intent(mContext, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            }
        }
    }
}
