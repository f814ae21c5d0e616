package com.zenrilor.messaging.ui.stream

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.crushh.constants.CrushhConstants
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.models.Answers
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.models.RichCardsActions
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.views.MAEmojiEditText
import com.zenrilor.messaging.ui.views.PollView
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.Utils

import cz.msebera.android.httpclient.entity.ContentType

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties

import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.util.Calendar

import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist

/**
 * Binds stream cards and posts poll responses. The adapter is held weakly, so every use goes
 * through adapter.get() and is skipped once the adapter has been collected.
 */
class StreamItemBinder(private val adapter: WeakReference<StreamListAdapter>) {

    /**
     * Every analytics call below dereferences this with !!, so it must be assigned before any card
     * response is handled, or the first logged event throws.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Records one response to a poll card and, by status, opens a link, dialer or thread, or
     * builds a share message. Every status except SHARED dereferences richCardsActions with !!, so
     * a null there throws; SHARED with null skips only the poll upload.
     */
    private fun onCampaignAnswered(richCardsActions: RichCardsActions?, status: CrushhConstants.POLL_RESPONSE_STATUS_TYPE, richCard: RichCard, holder: StreamViewHolder, conversationId: Long) {
        val requestParams = RequestParams()
        // A null pollId leaves poll_id out of the request rather than sending an empty value.
        richCardsActions?.pollId?.let {
            requestParams.put("poll_id", it)
        }
        requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        val answer = Answers()
        when (status) {
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED -> {
                richCardsActions!!.let {
                    answer.choice_id = it.choiceId
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    answer.status = "answered"
                    // The answer is stored locally before the file is built, so the uploaded file
                    // includes this answer along with any earlier ones for the same poll.
                    PollsDBHelper.getInstance(holder.itemView.context).add(it.pollId, answer)
                    // Only the first non-empty action among web URL, phone number and message
                    // number runs; the poll upload below runs whichever one matched.
                    if (it.urlToWebAction != null && it.urlToWebAction.isNotEmpty()) {
                        holder.itemView.context?.let { contex ->
                            val url = if (!it.urlToWebAction.contains("http")) "http://" + it.urlToWebAction else it.urlToWebAction
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            contex.startActivity(browserIntent)
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("action", "url_to_web")
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                        }
                    } else if (it.numberToCallAction != null && it.numberToCallAction.isNotEmpty()) {
                        holder.itemView.context?.let { contex ->
                            val dialIntent = Intent(Intent.ACTION_DIAL)
                            dialIntent.data = Uri.parse("tel:" + it.numberToCallAction)
                            contex.startActivity(dialIntent)
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("action", "number_to_call")
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                        }
                    } else if (it.numberToMessageAction != null && it.numberToMessageAction.isNotEmpty()) {
                        holder.itemView.context?.let { contex ->
                            val threadid = Utils.getOrCreateThreadId(contex, it.numberToMessageAction)
                            // The cast assumes the item view's context is a CACompatActivity; any
                            // other context throws ClassCastException here.
                            MessageListActivity.launchLegacy(contex as CACompatActivity, threadid.toLong(), -1, null, true, null, false, false, -1, "")
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("action", "number_to_message")
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                        }
                    }

                    // The file holds all stored answers for the poll, sorted, and is attached as
                    // JSON. If getAnswers returns null, nothing is posted and the stored answer
                    // stays local.
                    val name = PollView.constructFileName()
                    val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(it.pollId)
                    if (answers != null) {
                        answers.sort()
                        val file = PollView.saveToLocalMemory(holder.itemView.context, answers, name)

                        try {
                            // If the file cannot be found, the error is only printed and the
                            // request is still posted without json_file.
                            requestParams.put("json_file", file, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(requestParams, it, holder)
                    }
                }
            }
            // A custom answer is not saved locally here; it is sent as form fields from the dialog
            // in takeCustomResponse.
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM -> {
                // choice_id of -1 marks an answer that has no predefined choice, as for custom and
                // skipped responses.
                answer.choice_id = -1
                richCardsActions!!.let {
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    takeCustomResponse(requestParams, it, answer, holder)
                }
            }
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED -> {
                answer.choice_id = -1
                richCardsActions!!.let {
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    answer.status = "skipped"
                    PollsDBHelper.getInstance(holder.itemView.context).add(it.pollId, answer)
                    val name = PollView.constructFileName()
                    val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(it.pollId)
                    if (answers != null) {
                        answers.sort()
                        val file = PollView.saveToLocalMemory(holder.itemView.context, answers, name)

                        try {
                            requestParams.put("json_file", file, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(requestParams, it, holder)
                    }
                }
            }
            // A share counts as an answered choice for the poll and is uploaded the same way,
            // before the share link is built.
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED -> {
                richCardsActions?.let {
                    answer.choice_id = it.choiceId
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    answer.status = "answered"
                    PollsDBHelper.getInstance(holder.itemView.context).add(it.pollId, answer)
                    val name = PollView.constructFileName()
                    val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(it.pollId)
                    if (answers != null) {
                        answers.sort()
                        val file = PollView.saveToLocalMemory(holder.itemView.context, answers, name)

                        try {
                            requestParams.put("json_file", file, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(requestParams, it, holder)
                    }
                }

                // generate a Branch Universal Object for the referral link
                val branchUniversalObject = BranchUniversalObject()
                        .setCanonicalIdentifier("com.zenrilor.messaging.Referrals")
                        .setTitle(holder.itemView.context.getString(R.string.referral))
                        .setContentDescription(holder.itemView.context.getString(R.string.referring_a_friend))
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)

                // custom_random carries the current time in milliseconds, so each generated link
                // differs.
                val linkProperties = LinkProperties()
                        .setChannel("mei_app")
                        .setFeature("referring")
                        .setCampaign("branch_refer_friend")
                        .setStage("new user")
                        .addControlParameter("play_store_url", holder.itemView.context.getString(R.string.play_base_url))
                        .addControlParameter("hash_user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
                        .addControlParameter("custom_random", Calendar.getInstance().timeInMillis.toString())

                // This callback runs after link generation finishes. Both branches build the same
                // SMS intent; only a logged-in user on success gets the Branch URL, and otherwise
                // customUrl falls back to the store URL. customUrl does not appear in sms_body.
                branchUniversalObject.generateShortUrl(holder.itemView.context, linkProperties, {url, error ->
                    val intent = Intent(holder.itemView.context, CreateMessageActivity::class.java)
                    if (error == null) {
                        Log.i("BRANCH SDK", "got my Branch link to share: $url")
                        val customUrl: String
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            customUrl = url
                        } else {
                            customUrl = holder.itemView.context.getString(R.string.play_base_url)
                        }
                        // The card content is reduced to simple text by Jsoup, and the two fixed
                        // tracking query strings are stripped from the footer URL before sharing.
                        intent.putExtra(
                                "sms_body", """
                            ${richCard.title}
                            
                            ${Jsoup.clean(richCard.content, Whitelist.simpleText())}
                            
                            ${richCard.footer}
                            ${richCard.footerUrlAction.replace("?utm_source=streamapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "").replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "")}
                            """.trimIndent()
                        )
                        intent.putExtra("is_shared", true)
                        // A conversationId of -1 means there is no conversation, so no recipient
                        // is prefilled.
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            conversation?.let {
                                intent.putExtra("sms_recipient", it.phoneNumbers)
                            }
                        }
                        intent.putExtra("sharing_reward", richCard.sharingReward)
                        holder.itemView.context.startActivity(intent)
                        // The hosting activity is finished after the share screen starts, and a
                        // fade transition is set for that close.
                        adapter.get()?.let { adapter ->
                            adapter.activity?.finish()
                        }
                        adapter.get()?.let { adapter ->
                            adapter.activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    } else {
                        val customUrl: String
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val userId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                            customUrl = holder.itemView.context.getString(R.string.play_base_url)
                        } else {
                            customUrl = holder.itemView.context.getString(R.string.play_base_url)
                        }
                        intent.putExtra(
                                "sms_body", """
                            ${richCard.title}
                            
                            ${Jsoup.clean(richCard.content, Whitelist.simpleText())}
                            
                            ${richCard.footer}
                            ${richCard.footerUrlAction.replace("?utm_source=streamapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "").replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "")}
                            """.trimIndent()
                        )
                        intent.putExtra("is_shared", true)
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            conversation?.let {
                                intent.putExtra("sms_recipient", it.phoneNumbers)
                            }
                        }
                        intent.putExtra("sharing_reward", richCard.sharingReward)
                        holder.itemView.context.startActivity(intent)
                        adapter.get()?.let { adapter ->
                            adapter.activity?.finish()
                        }
                        adapter.get()?.let { adapter ->
                            adapter.activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                })
                // This event is logged as soon as link generation is requested, before the
                // callback runs and whether or not it succeeds.
                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("title", richCard.title)
                bundle.putString("url", richCard.footer)
                bundle.putString("action", "shared")
                bundle.putString("reward", richCard.sharingReward.toString())
                bundle.putString("type", richCard.richCardType)
                mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
            }
            else -> {}
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it. Cancel only hides the
     * keyboard; Submit posts the typed text with choice_id -1. The cast requires an activity
     * context.
     */
    private fun takeCustomResponse(requestParams: RequestParams, poll: RichCardsActions, answer: Answers, holder: StreamViewHolder) {
        val dialog = CADialog()
        dialog.setContext(holder.itemView.context as CACompatActivity)
        dialog.setTitle(holder.itemView.context.getString(R.string.your_answer))
        val view = LayoutInflater.from(holder.itemView.context).inflate(R.layout.view_edittext, null)
        val input = view.findViewById<MAEmojiEditText>(R.id.edit_text)
        dialog.setCustomView(view)
        dialog.setCancelable(false)
        dialog.setNegativeButton(R.string.cancel) {
            KeyboardUtils.hide(holder.itemView.context, input)
        }
        dialog.setPositiveButton(R.string.lbl_submit) {
            // These fields are added to the shared requestParams. Submitting more than once reuses
            // and overwrites the same params.
            requestParams.put("choice_id", -1)
            requestParams.put("question_id", poll.questionId)
            requestParams.put("answer_order", poll.questionOrder)
            requestParams.put("choice_text", input.text.toString())
            postResponse(requestParams, poll, holder)
        }

        dialog.show()
    }

    /**
     * The poll is removed from local storage before the request is sent, so a failed post leaves
     * no local copy of the answers. A null poll throws through the !!.
     */
    private fun postResponse(requestParams: RequestParams, poll: RichCardsActions?, holder: StreamViewHolder) {
        //remove poll when posted
        PollsDBHelper.getInstance(holder.itemView.context).removePoll(poll!!.pollId)
        val client = CACompatActivity.getAsyncHttpClient()
        // If there is no HTTP client, nothing is sent, but the poll is still removed and the
        // confirmation snackbar is still shown.
        client?.post(APIConstants.POLL_RESPONSE_URL, requestParams, PostResponseHandler(requestParams, holder))
        Console.showSnackBar(holder.itemView.context, holder.itemView.context.getString(R.string.poll_response_recorded), 5, true, null, null)
    }

}
