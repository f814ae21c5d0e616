/*
 * Shows a list of poll follow-on discussions as themed cards in a RecyclerView and opens, explains
 * or answers each discussion when its card is tapped. All per-row work happens in
 * onBindViewHolder. It tints the card, fills the title, role, status and date text, and installs a
 * click listener that branches on participation type and status. It then finds the other
 * participant's local thread to show an unread badge. When that participant is not yet in the
 * local contacts database, the click path calls getFollowContactDetails, which fetches the user
 * from the server and stores it. The same thread-opening steps then resume from the listener
 * callback. Approving or rejecting a pending request goes through WebService, and the listing
 * fragment is then asked to reload its list.
 */
package com.zenrilor.poll.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.api.QuickCommonAPIs
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.PollFollowConversationHelper
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment
import com.zenrilor.poll.models.PollDiscussionsItem
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The adapter casts mContext to CACompatActivity for dialogs and for launching the message thread,
 * so it expects an activity context. fragment is cast to PollDiscussionsListingFragment only to
 * find the instance to refresh after an approve or reject. mArrayList is nullable: getItemCount
 * reports zero rows for null, so binding only runs against a non-null list.
 */
class PollDiscussionsListingAdapter(
        internal val fragment: CAFragment,
        internal val mContext: Context,
        private val mArrayList: ArrayList<PollDiscussionsItem>?,
) :
    RecyclerView.Adapter<PollDiscussionsListingAdapter.ViewHolder>() {

    /**
     * Holds the row's views, looked up once when the row is inflated, so rebinding a recycled row
     * does not repeat the findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.poll_discussions_list_root)
        val tvTitle: CATextView = view.findViewById(R.id.tv_title)
        val tvParticipantType: CATextView = view.findViewById(R.id.tv_poll_participant_type)
        val tvCreatedDate: CATextView = view.findViewById(R.id.tv_created_date)
        val tvPollStatusDate: CATextView = view.findViewById(R.id.tv_poll_status_date)
        val tvStatus: CATextView = view.findViewById(R.id.tv_status)
        /**
         * Badge showing the unread count of the linked follow conversation. onBindViewHolder sets
         * its visibility on every path, so a recycled row never keeps an earlier row's badge.
         */
        val unreadView: CATextView = view.findViewById(R.id.conversation_list_unread)
    }

    /**
     * Binding runs in a fixed order. First the card is styled and its text filled. Next a click
     * listener is installed that captures this position's item. Last, the other participant's
     * thread is resolved to decide the unread badge. Every step reads only the item at this
     * position and the current ThemeManager state.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val pollDiscussionUser: PollDiscussionsItem = mArrayList!![position]

        // Backgrounds are reassigned on every bind, so a recycled row gets the current theme's
        // drawable before the color filters below are applied to it.
        viewHolder.root.background = ThemeManager.getRoundBorderedBackground()
        viewHolder.tvStatus.background = ThemeManager.getRoundBorderedBackground()
        viewHolder.tvStatus.setTextColor(ThemeManager.getTextOnColorPrimary())

        // ENHANCED and the fallback branch apply the same filters: the status chip is darkened
        // twice with SRC_ATOP and the card background is darkened with DARKEN. Only BALANCED
        // differs, lightening the card with LIGHTEN while keeping the same status tint.
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            viewHolder.tvStatus.background.setColorFilter(
                    ColorUtils.doubleDarken(ThemeManager.getColor()),
                    PorterDuff.Mode.SRC_ATOP
            )
            viewHolder.root.background.setColorFilter(
                    ColorUtils.darken(ThemeManager.getBackgroundColor()),
                    PorterDuff.Mode.DARKEN
            )
        } else if (ThemeManager.getTheme() === ThemeManager.Theme.BALANCED) {
            viewHolder.root.background.setColorFilter(
                    ColorUtils.lighten(ThemeManager.getBackgroundColor()),
                    PorterDuff.Mode.LIGHTEN
            )
            viewHolder.tvStatus.background.setColorFilter(
                    ColorUtils.doubleDarken(ThemeManager.getColor()),
                    PorterDuff.Mode.SRC_ATOP
            )
        } else {
            viewHolder.tvStatus.background.setColorFilter(
                    ColorUtils.doubleDarken(ThemeManager.getColor()),
                    PorterDuff.Mode.SRC_ATOP
            )
            viewHolder.root.background.setColorFilter(
                    ColorUtils.darken(ThemeManager.getBackgroundColor()),
                    PorterDuff.Mode.DARKEN
            )
        }

        // Recipients see the creator-style title built from the poll title alone. Every other
        // participation type gets the nicknamed format, which takes the nickname first and the
        // title second.
        if (pollDiscussionUser.participationType.equals("recipient")) {
            viewHolder!!.tvTitle.text = String.format(
                    mContext.getString(R.string.poll_title_creator),
                    pollDiscussionUser.title
            )
        } else {
            viewHolder!!.tvTitle.text = String.format(
                    mContext.getString(R.string.poll_title_nicknamed),
                    pollDiscussionUser.nickName, pollDiscussionUser.title
            )
        }
        // Capitalizes the role word for display: "recipient" becomes "Recipient" and "CREATOR"
        // becomes "Creator". substring(0, 1) needs a non-empty participationType and throws on an
        // empty one.
        viewHolder!!.tvParticipantType.text = String.format("%s%s",
                pollDiscussionUser.participationType.substring(0, 1).uppercase(),
                pollDiscussionUser.participationType.substring(1).lowercase()
        )
        // getTranslatedStatus returns a string resource, or the raw code when the status is
        // unknown. The capitalization and underscore replacement below mostly matter for that raw
        // fallback. For example, an unknown "on_hold" becomes "On_hold" and then "On hold". The
        // rest of a translated string is lowercased too.
        var translatedStatus = getTranslatedStatus(pollDiscussionUser.status)
        viewHolder!!.tvStatus.text = String.format("%s%s",
                translatedStatus.substring(0, 1).uppercase(),
                translatedStatus.substring(1).lowercase()
        ).replace('_', ' ')
        // In every branch, createdDate is reformatted from the "yyyy-MM-dd hh:mm:ss." pattern into
        // "MMM dd, yyyy hh:mm a" text, and the status-date view is hidden. The recipient side
        // lists creator_deleted_conversation and the creator side lists
        // recipient_deleted_conversation. A status matching none of the branches leaves both date
        // views as they were.
        if (pollDiscussionUser.participationType.equals("recipient")) {
            if (pollDiscussionUser.status.equals("pending_recipient_approval")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
            } else if (pollDiscussionUser.status.equals("active")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.approvedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("creator_ended_conversation")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.endedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("recipient_ended_conversation")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.endedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("creator_deleted_conversation")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.endedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("recipient_declined")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.rejectedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            }
        } else {
            // Creator-side statuses. They use the same formats as the recipient side, and the
            // deleted case here is recipient_deleted_conversation.
            if (pollDiscussionUser.status.equals("pending_recipient_approval")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
            } else if (pollDiscussionUser.status.equals("active")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.approvedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("creator_ended_conversation")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.endedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("recipient_ended_conversation")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.endedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("recipient_deleted_conversation")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.endedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            } else if (pollDiscussionUser.status.equals("recipient_declined")) {
                viewHolder!!.tvCreatedDate.text = PollUtils.formatDate(pollDiscussionUser.createdDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
                viewHolder!!.tvPollStatusDate.visibility = View.GONE
                viewHolder!!.tvPollStatusDate.text = PollUtils.formatDate(pollDiscussionUser.rejectedDate, "yyyy-MM-dd hh:mm:ss.", "MMM dd, yyyy hh:mm a")
            }
        }

        // The listener captures this bind's pollDiscussionUser. Its branches are tested top to
        // bottom and the first match wins. Each handled branch ends with
        // return@setOnClickListener. A combination not listed, such as an unknown status, makes
        // the tap do nothing.
        viewHolder!!.itemView.setOnClickListener {

            // Only a recipient facing a pending request gets a choice. The dialog offers approve,
            // which calls the server and then opens the thread, and reject, which calls the server
            // and refreshes the list.
            if (pollDiscussionUser.participationType == "recipient" && pollDiscussionUser.status == "pending_recipient_approval") {
                val adb = CADialog()
                // CADialog needs the hosting activity; the cast throws ClassCastException if
                // mContext is any other kind of Context.
                adb.setContext(mContext as CACompatActivity)
                // Fills the request message with the poll title and a fixed literal as the second
                // format argument.
                val messageChat = String.format(
                        mContext.getString(R.string.creator_of_the_poll_like_to_chat),
                        pollDiscussionUser.title, "0.2"
                )
                adb.setTitle(mContext.getString(R.string.initiate_follow_chat))
                adb.setMessage(messageChat)
                // The approve button first reports "approve" to the server through WebService.
                // Only a confirmed success goes on to refresh the list and open the follow
                // conversation.
                adb.setPositiveButton(
                        mContext.getString(R.string.approve_chat_request),
                        { dialogInterface ->

                            WebService.changeFollowDiscussionStatus(pollDiscussionUser, "approve", object : OptPollingResponseListener {
                                // A reply counts as successful only when it has both "status" and
                                // "message" and status equals exactly "SUCCESS". Example:
                                // {"status":"SUCCESS","message":"ok"} shows "ok" and continues.
                                // {"error":"x"} shows "x" and stops. Text that is not JSON lands
                                // in the catch, shows the raw reply and stops. Every stop happens
                                // before any refresh or thread work.
                                override fun onSuccess(result: String) {
                                    try {
                                        val jsonObject = JSONObject(result)
                                        if (jsonObject.has("status") && jsonObject.has("message")) {
                                            val status = jsonObject["status"].toString()
                                            val message = jsonObject["message"].toString()
                                            if (!status.equals("SUCCESS")) {
                                                Console.toastThemed(message, true, Toast.LENGTH_LONG)
                                                return
                                            } else {
                                                Console.toastThemed(message, true, Toast.LENGTH_LONG)
                                            }
                                        } else if (jsonObject.has("error")) {
                                            Console.toastThemed(jsonObject["error"].toString(), true, Toast.LENGTH_LONG)
                                            return
                                        } else {
                                            Console.toastThemed(result, true, Toast.LENGTH_LONG)
                                            return
                                        }
                                    } catch (e: JSONException) {
                                        Log.d("Error", e.toString())
                                        Console.toastThemed(result, true, Toast.LENGTH_LONG)
                                        return
                                    }
                                    // Finds the fragment instance registered under this fragment's
                                    // label and asks it to reload the discussions. Any exception,
                                    // including a failed cast, is swallowed so that the
                                    // thread-opening below still runs.
                                    try {
                                        var pollFollowFragment = PollDiscussionsListingFragment.getInstance((fragment as PollDiscussionsListingFragment).label)
                                        if (pollFollowFragment != null) {
                                            pollFollowFragment.fetchFollowOnDiscussionsPollList()
                                        }
                                    } catch (e: Exception) {

                                    }
                                    // Opens the follow conversation in four steps. The other
                                    // participant's hash gives a local user id, the user id gives
                                    // a follow number, and the follow number gives a thread id.
                                    // The thread is then launched.
                                    try {
                                        var contactDB = ContactsDatabase(mContext)
                                        var userID = -1
                                        // A recipient talks to the creator and a creator talks to
                                        // the recipient. The initial value is overwritten in both
                                        // branches.
                                        var pollParticipantUserId = pollDiscussionUser.creatorUserId
                                        if (pollDiscussionUser.participationType == "recipient") {
                                            pollParticipantUserId = pollDiscussionUser.creatorUserId
                                        } else {
                                            pollParticipantUserId = pollDiscussionUser.recipientUserId
                                        }
                                        // As used here, -1 means no active local user has that
                                        // hash, which sends control to the fetch path in the else
                                        // branch.
                                        userID = contactDB.getActiveUserIDbyHash(pollParticipantUserId)
                                        if (userID != -1) {
                                            // The thread is looked up or created from the follow
                                            // number, so the same participant resolves to the same
                                            // thread on every tap.
                                            var followNumber = Utils.getFollowNumber(userID)
                                            val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                                            var threadTitle = ""
                                            if (pollDiscussionUser.participationType.equals("recipient")) {
                                                threadTitle = String.format(
                                                        mContext.getString(R.string.poll_title_creator),
                                                        pollDiscussionUser.title
                                                )
                                            } else {
                                                threadTitle = String.format(
                                                        mContext.getString(R.string.poll_title_nicknamed),
                                                        pollDiscussionUser.nickName, pollDiscussionUser.title
                                                )
                                            }
                                            // Before launching, the code names the thread after
                                            // the poll and marks it as a follow conversation in
                                            // the default SharedPreferences. It then stores the
                                            // thread id and follow number on the item and saves
                                            // the item through PollsDBHelper.
                                            contactDB.setThreadName(threadId, threadTitle)
                                            PollFollowConversationHelper.setFollowConversation(
                                                    PreferenceManager.getDefaultSharedPreferences(mContext),
                                                    threadId
                                            )
                                            // setThreadId takes text, so the numeric thread id is
                                            // converted with toString.
                                            pollDiscussionUser!!.setThreadId(threadId.toString())
                                            pollDiscussionUser!!.followNumber = followNumber
                                            PollsDBHelper.getInstance(mContext).add(pollDiscussionUser!!)
                                            val helper = ConversationPrefsHelper(mContext, threadId)
                                            // An approved discussion is live, so the thread's
                                            // ended flag is cleared before it opens.
                                            helper.isConversationEnded = false
                                            (mContext as CACompatActivity?)?.let {
                                                // Passes the thread id together with the poll id,
                                                // converted to Long, and the participation type, so
                                                // the message list can tell which poll and role the
                                                // thread belongs to.
                                                MessageListActivity.launchLegacy(it, threadId, -1L, null, true, null, false, false, pollDiscussionUser.pollId.toLong(), pollDiscussionUser.participationType)
                                            }
                                        } else {
                                            // The title computed here is handed to
                                            // getFollowContactDetails, which stores it as the new
                                            // contact's user name.
                                            var threadTitle = ""
                                            if (pollDiscussionUser.participationType.equals("recipient")) {
                                                threadTitle = String.format(
                                                        mContext.getString(R.string.poll_title_creator),
                                                        pollDiscussionUser.title
                                                )
                                            } else {
                                                threadTitle = String.format(
                                                        mContext.getString(R.string.poll_title_nicknamed),
                                                        pollDiscussionUser.nickName, pollDiscussionUser.title
                                                )
                                            }
                                            var hashedRecipientId = pollDiscussionUser.creatorUserId
                                            if (pollDiscussionUser.participationType == "recipient") {
                                                hashedRecipientId = pollDiscussionUser.creatorUserId
                                            } else {
                                                hashedRecipientId = pollDiscussionUser.recipientUserId
                                            }
                                            // Contact not stored locally yet, fetch its details first
                                            getFollowContactDetails(hashedRecipientId, threadTitle, object : OptPollingResponseListener {
                                                // The result string is ignored.
                                                // getFollowContactDetails stores the fetched user
                                                // with addUser before calling onSuccess, so looking
                                                // the hash up again in the database now yields the
                                                // local id. If it is still -1, nothing opens and no
                                                // message is shown.
                                                override fun onSuccess(result: String?) {
                                                    // Recomputes the same hash inline, using the same
                                                    // rule: the creator's hash for a recipient and the
                                                    // recipient's hash otherwise.
                                                    userID = contactDB.getActiveUserIDbyHash((if (pollDiscussionUser.participationType == "recipient") pollDiscussionUser.creatorUserId else pollDiscussionUser.recipientUserId))
                                                    if (userID != -1) {
                                                        var followNumber = Utils.getFollowNumber(userID)
                                                        val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                                                        contactDB.setThreadName(threadId, threadTitle)
                                                        PollFollowConversationHelper.setFollowConversation(
                                                                PreferenceManager.getDefaultSharedPreferences(mContext),
                                                                threadId
                                                        )
                                                        pollDiscussionUser!!.setThreadId(threadId.toString())
                                                        pollDiscussionUser.followNumber = followNumber
                                                        PollsDBHelper.getInstance(mContext).add(pollDiscussionUser)
                                                        val helper = ConversationPrefsHelper(mContext, threadId)
                                                        helper.isConversationEnded = false
                                                        (mContext as CACompatActivity?)?.let {
                                                            MessageListActivity.launchLegacy(it, threadId, -1L, null, true, null, false, false, pollDiscussionUser.pollId.toLong(), pollDiscussionUser.participationType)
                                                        }
                                                    }
                                                }

                                                // Network, server and parse failures from the
                                                // contact fetch all end in a toast; no thread is
                                                // created.
                                                override fun onFailure(errorMsg: String?) {
                                                    Console.toastThemed(errorMsg, true, Toast.LENGTH_LONG)
                                                }
                                            })
                                        }
                                    } catch (e: JSONException) {
                                        // Catches JSONException thrown from the thread-opening
                                        // block and shows the raw approve reply.
                                        Log.d("Error", e.toString())
                                        Console.toastThemed(result, true, Toast.LENGTH_LONG)
                                    }

                                }

                                // Errors from the approve call itself are only toasted, and the
                                // list is not refreshed.
                                override fun onFailure(errorMsg: String) {
                                    Console.toastThemed(errorMsg, true, Toast.LENGTH_LONG)
                                }
                            })
                        })
                // Reject uses the same reply check as approve. It only refreshes the list and
                // opens no thread.
                adb.setNegativeButton(mContext.getString(R.string.reject_chat_request),
                        { dialogInterface ->

                            WebService.changeFollowDiscussionStatus(pollDiscussionUser, "reject", object : OptPollingResponseListener {
                                // A reply without both "status" and "message", or with a status
                                // other than "SUCCESS", is toasted and stops before the refresh.
                                override fun onSuccess(result: String) {
                                    try {
                                        val jsonObject = JSONObject(result)
                                        if (jsonObject.has("status") && jsonObject.has("message")) {
                                            val status = jsonObject["status"].toString()
                                            val message = jsonObject["message"].toString()
                                            if (!status.equals("SUCCESS")) {
                                                Console.toastThemed(message, true, Toast.LENGTH_LONG)
                                                return
                                            } else {
                                                Console.toastThemed(message, true, Toast.LENGTH_LONG)
                                            }
                                        } else if (jsonObject.has("error")) {
                                            Console.toastThemed(jsonObject["error"].toString(), true, Toast.LENGTH_LONG)
                                            return
                                        } else {
                                            Console.toastThemed(result, true, Toast.LENGTH_LONG)
                                            return
                                        }
                                    } catch (e: JSONException) {
                                        Log.d("Error", e.toString())
                                        Console.toastThemed(result, true, Toast.LENGTH_LONG)
                                        return
                                    }
                                    // Refresh is best-effort; failures to find or cast the
                                    // fragment are ignored.
                                    try {
                                        var pollFollowFragment = PollDiscussionsListingFragment.getInstance((fragment as PollDiscussionsListingFragment).label)
                                        if (pollFollowFragment != null) {
                                            pollFollowFragment.fetchFollowOnDiscussionsPollList()
                                        }
                                    } catch (e: Exception) {

                                    }

                                }

                                // Errors from the reject call itself are only toasted.
                                override fun onFailure(errorMsg: String) {
                                    Console.toastThemed(errorMsg, true, Toast.LENGTH_LONG)
                                }
                            })
                        })
                // The dialog alone decides what happens next; the return keeps later branches from
                // also matching.
                adb.show()
                return@setOnClickListener
            } else if (pollDiscussionUser.status == "active") {
                // An active discussion opens its thread directly, without a server status change.
                // The thread-opening steps are the same as the approve path.
                var contactDB = ContactsDatabase(mContext)
                var userID = -1
                var pollParticipantUserId = pollDiscussionUser.creatorUserId
                if (pollDiscussionUser.participationType == "recipient") {
                    pollParticipantUserId = pollDiscussionUser.creatorUserId
                } else {
                    pollParticipantUserId = pollDiscussionUser.recipientUserId
                }
                userID = contactDB.getActiveUserIDbyHash(pollParticipantUserId)
                if (userID != -1) {
                    var followNumber = Utils.getFollowNumber(userID)
                    val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                    var threadTitle = ""
                    if (pollDiscussionUser.participationType.equals("recipient")) {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_creator),
                                pollDiscussionUser.title
                        )
                    } else {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                pollDiscussionUser.nickName, pollDiscussionUser.title
                        )
                    }
                    contactDB.setThreadName(threadId, threadTitle)
                    PollFollowConversationHelper.setFollowConversation(
                            PreferenceManager.getDefaultSharedPreferences(mContext),
                            threadId
                    )
                    pollDiscussionUser!!.setThreadId(threadId.toString())
                    pollDiscussionUser.followNumber = followNumber
                    PollsDBHelper.getInstance(mContext).add(pollDiscussionUser)
                    val helper = ConversationPrefsHelper(mContext, threadId)
                    helper.isConversationEnded = false
                    (mContext as CACompatActivity?)?.let {
                        MessageListActivity.launchLegacy(it, threadId, -1L, null, true, null, false, false, pollDiscussionUser.pollId.toLong(), pollDiscussionUser.participationType)
                    }
                } else {
                    var threadTitle = ""
                    if (pollDiscussionUser.participationType.equals("recipient")) {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_creator),
                                pollDiscussionUser.title
                        )
                    } else {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                pollDiscussionUser.nickName, pollDiscussionUser.title
                        )
                    }
                    var hashedRecipientId = pollDiscussionUser.creatorUserId
                    if (pollDiscussionUser.participationType == "recipient") {
                        hashedRecipientId = pollDiscussionUser.creatorUserId
                    } else {
                        hashedRecipientId = pollDiscussionUser.recipientUserId
                    }
                    // Need to call getfollowcontactdetails
                    getFollowContactDetails(hashedRecipientId, threadTitle, object : OptPollingResponseListener {
                        // Runs after the fetched contact has been stored, then re-resolves the
                        // user id by hash. If the lookup still fails, the tap ends silently.
                        override fun onSuccess(result: String?) {
                            userID = contactDB.getActiveUserIDbyHash((if (pollDiscussionUser.participationType == "recipient") pollDiscussionUser.creatorUserId else pollDiscussionUser.recipientUserId))
                            if (userID != -1) {
                                var followNumber = Utils.getFollowNumber(userID)
                                val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                                contactDB.setThreadName(threadId, threadTitle)
                                PollFollowConversationHelper.setFollowConversation(
                                        PreferenceManager.getDefaultSharedPreferences(mContext),
                                        threadId
                                )
                                pollDiscussionUser!!.setThreadId(threadId.toString())
                                pollDiscussionUser.followNumber = followNumber
                                PollsDBHelper.getInstance(mContext).add(pollDiscussionUser)
                                val helper = ConversationPrefsHelper(mContext, threadId)
                                helper.isConversationEnded = false
                                (mContext as CACompatActivity?)?.let {
                                    MessageListActivity.launchLegacy(it, threadId, -1L, null, true, null, false, false, pollDiscussionUser.pollId.toLong(), pollDiscussionUser.participationType)
                                }
                            }

                        }

                        // Shows why the contact could not be fetched; the thread is not opened.
                        override fun onFailure(errorMsg: String?) {
                            Console.toastThemed(errorMsg, true, Toast.LENGTH_LONG)
                        }
                    })
                }
                // Stops the listener so the ended and deleted branches below are not checked.
                return@setOnClickListener
            } else if (pollDiscussionUser.participationType == "recipient" && pollDiscussionUser.status == "recipient_declined") {
                // A recipient who declined is reminded with the poll title; nothing opens.
                val messageChat = String.format(
                        mContext.getString(R.string.you_have_declined_this_conversation_request),
                        pollDiscussionUser.title
                )
                Console.toastThemed(messageChat, true, Toast.LENGTH_LONG)
                return@setOnClickListener
            } else if (pollDiscussionUser.participationType == "creator" && pollDiscussionUser.status == "recipient_declined") {
                // A creator whose request was declined sees the recipient's nickname in the
                // message; nothing opens.
                val messageChat = String.format(
                        mContext.getString(R.string.recipient_have_declined_this_conversation_request),
                        pollDiscussionUser.nickName
                )
                Console.toastThemed(messageChat, true, Toast.LENGTH_LONG)
                return@setOnClickListener
            } else if (pollDiscussionUser.participationType == "creator" && pollDiscussionUser.status == "pending_recipient_approval") {
                // A creator cannot open the thread until the recipient approves, so only a notice
                // is shown.
                Console.toastThemed(
                        mContext.getString(R.string.recipient_have_not_approved_this_conversation_request),
                        true, Toast.LENGTH_LONG
                )
                return@setOnClickListener
            } else if (pollDiscussionUser.status == "creator_ended_conversation" || pollDiscussionUser.status == "recipient_ended_conversation") {
                // An ended discussion opens the same thread as the active case. The difference is
                // that the thread is flagged as ended.
                var contactDB = ContactsDatabase(mContext)
                var userID = -1
                var pollParticipantUserId = pollDiscussionUser.creatorUserId
                if (pollDiscussionUser.participationType == "recipient") {
                    pollParticipantUserId = pollDiscussionUser.creatorUserId
                } else {
                    pollParticipantUserId = pollDiscussionUser.recipientUserId
                }
                userID = contactDB.getActiveUserIDbyHash(pollParticipantUserId)
                if (userID != -1) {
                    var followNumber = Utils.getFollowNumber(userID)
                    val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                    var threadTitle = ""
                    if (pollDiscussionUser.participationType.equals("recipient")) {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_creator),
                                pollDiscussionUser.title
                        )
                    } else {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                pollDiscussionUser.nickName, pollDiscussionUser.title
                        )
                    }
                    contactDB.setThreadName(threadId, threadTitle)
                    PollFollowConversationHelper.setFollowConversation(
                            PreferenceManager.getDefaultSharedPreferences(mContext),
                            threadId
                    )
                    pollDiscussionUser!!.setThreadId(threadId.toString())
                    pollDiscussionUser.followNumber = followNumber
                    PollsDBHelper.getInstance(mContext).add(pollDiscussionUser)
                    val helper = ConversationPrefsHelper(mContext, threadId)
                    // The reverse of the active path: the ended flag is set to true before the
                    // thread opens.
                    helper.setConversationEnded(true)
                    // A direct cast, so a non-activity context throws here instead of being
                    // skipped as in the active path.
                    MessageListActivity.launchLegacy(mContext as CACompatActivity, threadId, -1L, null, true, null, false, false, pollDiscussionUser.pollId.toLong(), pollDiscussionUser.participationType)
                } else {
                    var threadTitle = ""
                    if (pollDiscussionUser.participationType.equals("recipient")) {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_creator),
                                pollDiscussionUser.title
                        )
                    } else {
                        threadTitle = String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                pollDiscussionUser.nickName, pollDiscussionUser.title
                        )
                    }
                    var hashedRecipientId = pollDiscussionUser.creatorUserId
                    if (pollDiscussionUser.participationType == "recipient") {
                        hashedRecipientId = pollDiscussionUser.creatorUserId
                    } else {
                        hashedRecipientId = pollDiscussionUser.recipientUserId
                    }
                    // Need to call getfollowcontactdetails
                    getFollowContactDetails(hashedRecipientId, threadTitle, object : OptPollingResponseListener {
                        // Re-resolves the stored contact after the fetch and opens the thread
                        // flagged as ended. If the hash still has no local user, nothing happens.
                        override fun onSuccess(result: String?) {
                            userID = contactDB.getActiveUserIDbyHash((if (pollDiscussionUser.participationType == "recipient") pollDiscussionUser.creatorUserId else pollDiscussionUser.recipientUserId))
                            if (userID != -1) {
                                var followNumber = Utils.getFollowNumber(userID)
                                val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                                contactDB.setThreadName(threadId, threadTitle)
                                PollFollowConversationHelper.setFollowConversation(
                                        PreferenceManager.getDefaultSharedPreferences(mContext),
                                        threadId
                                )
                                pollDiscussionUser!!.setThreadId(threadId.toString())
                                pollDiscussionUser.followNumber = followNumber
                                PollsDBHelper.getInstance(mContext).add(pollDiscussionUser)
                                val helper = ConversationPrefsHelper(mContext, threadId)
                                helper.setConversationEnded(true)
                                MessageListActivity.launchLegacy(mContext as CACompatActivity, threadId, -1L, null, true, null, false, false, pollDiscussionUser.pollId.toLong(), pollDiscussionUser.participationType)
                            }

                        }

                        // Shows why the contact could not be fetched; the ended thread is not
                        // opened.
                        override fun onFailure(errorMsg: String?) {
                            Console.toastThemed(errorMsg, true, Toast.LENGTH_LONG)
                        }
                    })
                }
                return@setOnClickListener
            } else if (pollDiscussionUser.status == "creator_deleted_conversation" || pollDiscussionUser.status == "recipient_deleted_conversation") {
                // A deleted discussion only shows a notice.
                Console.toastThemed(mContext.getString(R.string.conversation_was_deleted), true, Toast.LENGTH_LONG)
                return@setOnClickListener
            }
        }

        // Show the unread count of the linked follow conversation
        var contactDB = ContactsDatabase(mContext)
        // The badge uses the same participant rule and thread resolution as the click path.
        // Utils.getOrCreateThreadId therefore runs on every bind of a row whose participant is
        // stored locally.
        var userID = -1
        var pollParticipantUserId = pollDiscussionUser.creatorUserId
        if (pollDiscussionUser.participationType == "recipient") {
            pollParticipantUserId = pollDiscussionUser.creatorUserId
        } else {
            pollParticipantUserId = pollDiscussionUser.recipientUserId
        }
        // With no local user for the hash, the badge is hidden in the final else branch.
        userID = contactDB.getActiveUserIDbyHash(pollParticipantUserId)
        if (userID != -1) {
            var followNumber = Utils.getFollowNumber(userID)
            val threadId = Utils.getOrCreateThreadId(mContext, followNumber)


            // Loads the conversation for the thread and reads whether it has unread messages
            // before asking for the count.
            val conversation: Conversation = Conversation.get(mContext, threadId, false)
            val hasUnread: Boolean = conversation.hasUnreadMessages()
            // Above API level M, the framework loads the vector drawable with the context theme.
            // At M and below, VectorDrawableCompat loads it. The check is strictly greater, so API
            // 23 itself takes the compat path.
            val unreadDrawable: Drawable?
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) unreadDrawable =
                    mContext.resources.getDrawable(R.drawable.ic_unread_indicator, mContext.theme) else unreadDrawable =
                    VectorDrawableCompat.create(
                            mContext.resources,
                            R.drawable.ic_unread_indicator,
                            mContext.theme
                    )
            // The badge is shown only when the conversation reports unread messages and the count
            // is also above zero. Otherwise it is hidden.
            if (hasUnread) {
                val unreadCount: Int = conversation.getUnreadMessageCount()
                if (unreadCount > 0) {
                    viewHolder.unreadView!!.background = unreadDrawable

                    // Registers a THEME-preference callback keyed by this adapter that tints the
                    // badge with the current theme color. A registration is made on each bind that
                    // shows a count.
                    LiveViewManager.registerView(CAPreference.THEME, this@PollDiscussionsListingAdapter) {
                        viewHolder.unreadView!!.background.setColorFilter(
                                ThemeManager.getColor(),
                                PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    viewHolder.unreadView!!.visibility = View.VISIBLE
                    viewHolder.unreadView!!.setTextColor(ThemeManager.getTextOnColorPrimary())
                    // The displayed count is capped: 100 shows "99+", while 99 shows "99".
                    if (unreadCount > 99) {
                        viewHolder.unreadView!!.text = "99+"
                    } else {
                        viewHolder.unreadView!!.text = unreadCount.toString()
                    }
                } else {
                    viewHolder.unreadView!!.visibility = View.GONE
                }
            } else {
                viewHolder.unreadView!!.visibility = View.GONE
            }
        } else {
            // Hidden when the other participant has no active local user, so no thread was looked
            // up.
            viewHolder.unreadView!!.visibility = View.GONE
        }
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_poll_discussions_listing, parent, false)
        return ViewHolder(v)
    }

    /**
     * A null list yields zero rows, so onBindViewHolder is never reached for it.
     */
    override fun getItemCount() = mArrayList?.size ?: 0


    /**
     * Compares case-insensitively, so "Active" and "ACTIVE" map to the same resource as "active".
     * Branches are tested in order and the first match returns. Strings come from the application
     * context, not mContext.
     */
    fun getTranslatedStatus(status: String): String {
        if (status.equals("recipient_declined", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_declined)
        } else if (status.equals("pending_recipient_approval", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_pending)
        } else if (status.equals("active", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_active)
        } else if (status.equals("creator_ended_conversation", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_creator_ended)
        } else if (status.equals("recipient_ended_conversation", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_recipient_ended)
        } else if (status.equals("recipient_declined", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_recipient_declined)
        } else if (status.equals("recipient_deleted_conversation", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_recipient_deleted)
        } else if (status.equals("creator_deleted_conversation", true)) {
            return MessagingApp.application.getApplicationContext().getString(R.string.poll_conversation_status_creator_deleted)
        } else {
            // Unknown codes pass through unchanged. onBindViewHolder then capitalizes them and
            // replaces underscores with spaces.
            return status
        }
    }


    /**
     * Fetches the other participant's account from the server and stores it locally. The request
     * sends the current user's hashed and encrypted ids from CAPreferences, the local user id and
     * the recipient hash. The listener gets onSuccess with the new user id only when the state is
     * "Success" and the errorCode is 119. Every other reply, a parse error or a transport failure
     * calls onFailure. When no HTTP client exists, neither callback is called.
     */
    fun getFollowContactDetails(
            hashedRecipientId: String,
            userName: String,
            optPollingResponseListener: OptPollingResponseListener
    ) {

        // Uses the application context, so the lookup and the stored contact do not depend on the
        // adapter's context.
        val context = MessagingApp.application.getApplicationContext()
        val contactDB = ContactsDatabase(context)
        // The current user's own local id, sent as user_id.
        val userID: Int = contactDB.getMyActiveUserID()
        val params = RequestParams()
        params.put(
                QuickCommonAPIs.HASHED_USER_ID,
                CAPreferences.getString(CAPreference.HASHED_USER_ID)
        )
        params.put(
                QuickCommonAPIs.ENCRYPTED_USER_ID,
                CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
        )
        params.put("user_id", userID)
        params.put(QuickCommonAPIs.HASHED_RECIPIENT_ID, hashedRecipientId)

        // The HTTP client is a shared static on CACompatActivity. When it is null, no request is
        // made and the listener is never called, so the caller neither opens a thread nor shows a
        // toast.
        val client: AsyncHttpClient? = CACompatActivity.syncHttpClient
        if (client != null) {
            client.get(
                    QuickCommonAPIs.GET_FOLLOW_CONTACT_DETAILS,
                    params,
                    object : JsonHttpResponseHandler() {
                        // JsonHttpResponseHandler calls this overload when the response body
                        // parses as a JSON object.
                        override fun onSuccess(
                                statusCode: Int,
                                headers: Array<Header>,
                                response: JSONObject
                        ) {
                            Log.d("CFirebaseMessaging", "Success Group Channel Sync -> ")
                            try {
                                // All four keys are required: getString or getInt throws
                                // JSONException when one is missing, and the catch turns that into
                                // onFailure. "data" is itself JSON text and is parsed again below.
                                val state = response.getString("state")
                                val message = response.getString("message")
                                val data = response.getString("data")
                                val errorCode = response.getInt("errorCode")
                                if (state == "Success") {
                                    // Only this errorCode is accepted on a "Success" state. Any
                                    // other code calls onFailure without building a user.
                                    if (errorCode == 119) {
                                        val jsonObject = JSONObject(data)
                                        val cUser = jsonObject.getJSONObject("user")
                                        // Copies the server's user fields into a CUser. Both the
                                        // name and the number take the "number" field, while the
                                        // user name comes from the caller's thread title.
                                        val user = CUser()
                                        user.setUserID(cUser.getInt("userID"))
                                        user.setActiveUser(cUser.getInt("activeUser"))
                                        user.setStatus(cUser.getInt("status"))
                                        user.setUpdatedAt(cUser.getString("updatedAt"))
                                        user.setPublicKey(cUser.getString("publicKey"))
                                        user.setCreatedAt(cUser.getString("createdAt"))
                                        user.setUpdatedAt(cUser.getString("updatedAt"))
                                        user.setDMEnabled(cUser.getBoolean("isDMEnabled"))
                                        user.setUserIdHash(cUser.getString("userIdHash"))
                                        user.setName(cUser.getString("number"))
                                        user.setNumber(cUser.getString("number"))
                                        user.setUserName(userName)
                                        // The user is stored before onSuccess so that the caller's
                                        // follow-up getActiveUserIDbyHash finds it.
                                        contactDB.addUser(user)
                                        optPollingResponseListener.onSuccess(user.getUserID().toString())
                                    } else {
                                        optPollingResponseListener.onFailure("")
                                    }
                                } else if (state == "Fail") {
                                    // Maps the error codes to messages. Code 4 gives "Invalid
                                    // User" and 23 passes the server's own message. Code 11 logs
                                    // out and gives "Non Authentic Call", and any other code keeps
                                    // "Server Exception". A state that is neither "Success" nor
                                    // "Fail" calls no callback.
                                    var errorMsg = "Server Exception"
                                    when (errorCode) {
                                        4 -> {
                                            errorMsg = "Invalid User"
                                            optPollingResponseListener.onFailure(errorMsg)
                                        }
                                        23 -> {
                                            optPollingResponseListener.onFailure(message)
                                        }
                                        11 -> {
                                            errorMsg = "Non Authentic Call"
                                            // Logout runs before onFailure, so the caller's toast
                                            // appears after the logout call has been made.
                                            UploadUtil.logout(
                                                    MessagingApp.application,
                                                    "getFollowContactDetails in PollDiscussionsListingAdapter"
                                            )
                                            optPollingResponseListener.onFailure(errorMsg)
                                        }
                                        else -> {
                                            optPollingResponseListener.onFailure(errorMsg)
                                        }
                                    }
                                }
                            } catch (e: JSONException) {
                                // The parse error is printed, recorded with Firebase Crashlytics
                                // and handed to the caller as its message text.
                                e.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(e)
                                optPollingResponseListener.onFailure(e.message)
                            }
                        }

                        // Called for HTTP errors or non-JSON bodies. ApiErrorUtils builds the
                        // message from the throwable and status code, and that message goes to the
                        // caller's onFailure.
                        override fun onFailure(
                                statusCode: Int,
                                headers: Array<Header>?,
                                responseString: String,
                                throwable: Throwable
                        ) {
                            val errorMsg: String =
                                    ApiErrorUtils().getErrorMessage(throwable, statusCode)
                            Log.d(
                                    "PollDiscussionList",
                                    "Get Group DM Failure -> " + errorMsg + " " + throwable.javaClass.getName()
                            )
                            optPollingResponseListener.onFailure(errorMsg)
                        }

                    }
            )
        }

    }

}
