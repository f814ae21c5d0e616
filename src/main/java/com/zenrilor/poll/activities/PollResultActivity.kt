/*
 * Shows the results of one poll passed in through the intent and, in moderation mode, lets a
 * moderator approve it, send it to test devices or reject it. onCreate reads the poll and the
 * moderating flag. fetchPollDetails then loads either the results or the moderation payload and
 * hands the parsed PollResult to setData. setData binds the header, stat cards, interests,
 * demographics and question tree, or an empty notice when the result carries an error. SMS polls
 * also get a follower count and a copyable tweet text. Moderation decisions post to one endpoint
 * and, on a non-blank reply, post a sticky PollListChangedEvent.
 */
package com.zenrilor.poll.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MAEditText
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.PollSurface
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.adapters.PollQuestionTreeAdapter
import com.zenrilor.poll.events.PollListChangedEvent
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.views.StatusChipView

import cz.msebera.android.httpclient.Header

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class PollResultActivity : CACompatActivity() {
    /**
     * Taken from the ARG_POLL_ITEM extra and lateinit, so it can only be read once onCreate has
     * assigned it. Every request takes the poll id from here, and the meta line and tweet check
     * read its status, role and type rather than the fetched result's.
     */
    private lateinit var pollItem: PollItem
    /**
     * True only when the intent carried ARG_MODERATING as true. It switches fetchPollDetails to
     * the moderation endpoint and reveals the approve/test/reject panel once the reply arrives.
     */
    private var isModerating = false
    private val TAG = PollResultActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_result)
        setTitle(R.string.survey_summary)
        showBackButton(true)
        showTokenBalance(false, false)

        // A missing extra, or one of another type, leaves pollItem unset, so the activity finishes
        // and returns before any request is sent or theme callback is registered.
        val item = intent.getSerializableExtra(ARG_POLL_ITEM)
        this.pollItem = if (item is PollItem) {
            item
        } else {
            finish()
            return
        }
        // Defaults to false, so an intent without the flag opens the read-only results view.
        isModerating = intent.getBooleanExtra(ARG_MODERATING, false)

        fetchPollDetails()

        // Register color changes
        LiveViewManager.registerView(CAPreference.BACKGROUND, this) { key ->
            findViewById<RelativeLayout>(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())
            // The callback ignores the key it receives and re-reads ThemeManager each time,
            // repainting both the root background and the tweet field's text color.
            findViewById<MAEditText>(R.id.poll_tweet).setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        }
    }

    private fun fetchPollDetails() {

        // Hides the header and result list until a reply arrives; both onSuccess and onFailure
        // call hideProgressBar to undo this.
        showProgressBar()

        // Create request params
        val params = RequestParams()
        // The hashed and encrypted user ids from preferences form the identity pair sent with
        // every request in this class.
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("filetype", "json")
        params.put("poll_id", pollItem.pollId)
        val smsFollowers = findViewById<AppCompatButton>(R.id.sms_followers)
        val followerCountContainer = findViewById<CATextView>(R.id.follower_count)

        // Runs synchronously, before the request is sent. The follower button and count line are
        // shown only for SMS polls whose status is exactly "open" or "closed" (case-sensitive).
        // Any other status, and any non-SMS poll, hides both. The two shown branches do the same
        // work.
        if (pollItem.isSmsType) {
            when (pollItem.status) {
                "open" -> {
                    smsFollowers.visibility = View.VISIBLE
                    // Tints the tweet field's background drawable with the primary text color,
                    // using SRC_ATOP so the drawable's own shape is kept.
                    findViewById<MAEditText>(R.id.poll_tweet).background.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)

                    followerCountContainer.visibility = View.VISIBLE
                }
                "closed" -> {
                    smsFollowers.visibility = View.VISIBLE
                    findViewById<MAEditText>(R.id.poll_tweet).background.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                    followerCountContainer.visibility = View.VISIBLE
                }
                else -> {
                    smsFollowers.visibility = View.GONE
                    followerCountContainer.visibility = View.GONE
                }
            }

        } else {
            smsFollowers.visibility = View.GONE
            followerCountContainer.visibility = View.GONE
        }

        // Moderators load the moderation payload instead of plain results; the request parameters
        // are the same for both.
        var url = WebService.GET_POLL_RESULTS
        if (isModerating) url = WebService.GET_POLL_MODERATION

        // Send request
        val context = this
        // context above holds the activity so that the dialog builders inside the click listeners
        // get it rather than the listener object. The ?. call sends nothing when asyncHttpClient2
        // is null, and then the progress bar stays up.
        asyncHttpClient2?.get(
            url,
            params,
            object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    super.onSuccess(statusCode, headers, response)
                    // Must run before setData. hideProgressBar makes the result list visible, and
                    // showEmptyResult then hides it again for an error result; in the reverse
                    // order the list would stay shown.
                    hideProgressBar()
                    Log.d(TAG, "fetchPollDetails -> Success")

                    // A null body is ignored once the spinner is hidden, so the header shows its
                    // layout defaults and no button listeners are wired.
                    if (response != null) {

                        // Gson maps the whole JSON object onto PollResult; fields absent from the
                        // reply keep whatever defaults PollResult gives them.
                        val pollResult = Gson().fromJson(response.toString(), PollResult::class.java)

                        if (isModerating) {
                            // Set before setData so the PollQuestionTreeAdapter built there
                            // receives a result already marked as moderating.
                            pollResult.isModerating = true
                            findViewById<LinearLayout>(R.id.moderation_panel).visibility = View.VISIBLE
                            // These listeners are attached only after the reply has arrived, so
                            // the panel buttons do nothing before then. Each asks for confirmation
                            // through a CADialog whose negative button does nothing beyond closing
                            // it.
                            findViewById<AppCompatButton>(R.id.accept_poll).setOnClickListener {
                                val dialog = CADialog()
                                dialog.setContext(context)
                                        .setTitle("Accept Poll?")
                                        .setMessage("You are about to send this poll out to the public. Are you sure?")
                                        .setPositiveButton("APPROVE") {
                                            approvePoll()
                                        }
                                        .setNegativeButton("CANCEL") { }
                                dialog.show()
                            }
                            findViewById<AppCompatButton>(R.id.accept_test).setOnClickListener {
                                val dialog = CADialog()
                                dialog.setContext(context)
                                        .setTitle("Send Poll to test devices?")
                                        .setMessage("You are about to send this poll to internal test phones. Are you sure?")
                                        .setPositiveButton("APPROVE TEST") {
                                            approveTest()
                                        }
                                        .setNegativeButton("CANCEL") { }
                                dialog.show()
                            }
                            findViewById<AppCompatButton>(R.id.reject_poll).setOnClickListener {
                                val dialog = CADialog()
                                // Builds the dialog body in code: a label stacked above a
                                // free-text field. Whatever is typed is sent as rejection_reason,
                                // and an empty field sends an empty string.
                                val container = LinearLayout(context)
                                val messageView = CATextView(context)
                                messageView.setText("Reason for Rejection")
                                messageView.setType(0)

                                val input = MAEditText(context)
                                container.addView(messageView)
                                container.addView(input)
                                container.orientation = LinearLayout.VERTICAL
                                dialog.setContext(context)
                                        .setTitle("Reject Poll")
                                        .setCustomView(container)
                                        .setPositiveButton("REJECT") {
                                            rejectPoll(input.text.toString())
                                        }
                                        .setNegativeButton("CANCEL") { }
                                dialog.show()
                                // Width -1 is MATCH_PARENT, making the input span the dialog. The
                                // field already has LinearLayout params because it was added to
                                // container above.
                                val params = input.layoutParams
                                params.width = -1
                            }
                        }
                        // Binds every result view. The follower button and tweet fetch below run
                        // afterwards whether setData showed data or the empty notice.
                        setData(pollResult)

                        // Opens a message thread with a single address, built by prefixing the
                        // poll id with a fixed string, and names the thread after the poll title.
                        smsFollowers.setOnClickListener {
                            val intent = Intent(this@PollResultActivity, MessageListActivity::class.java)
                            intent.putExtra("addresses", arrayOf("+858" + pollItem.pollId))
                            intent.putExtra("thread_name", "Poll " + pollItem.title + " Subscribers")
                            this@PollResultActivity.startActivity(intent)
                        }
                        if (pollItem.isSmsType) {
                            // The button is only ever enabled here, never disabled, so with zero
                            // followers it keeps whatever state the layout gave it.
                            if (pollResult.followerCount > 0) {
                                smsFollowers.isEnabled = true
                            }
                            // The count is shown even when zero, e.g. "Followers: 0".
                            followerCountContainer.text = "Followers: " + pollResult.followerCount
                        }

                        // fetchPollTweet returns at once unless pollItem.status is "open". setData
                        // also calls it for open SMS results.
                        fetchPollTweet()
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    // Failure only hides the spinner and logs, so the header shows its layout
                    // defaults.
                    hideProgressBar()
                    ApiErrorUtils().getErrorMessage(throwable, statusCode)
                    Log.d(TAG, "fetchPollDetails -> Fail -> $errorResponse")
                }
            })
    }

    /**
     * Posts decision "reject" with the moderator's reason to the moderation endpoint. A non-blank
     * "result" is toasted and posts the list-changed event; a blank one shows a warning toast and
     * no event. A reply without "result" whose text contains "error" toasts that value or a
     * generic message. Any other reply is silent. The activity stays open afterwards.
     */
    private fun rejectPoll(rejectionReason: String) {

        // Create request params
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("poll_id", pollItem.pollId)
        params.put("decision", "reject")
        params.put("rejection_reason", rejectionReason)

        var url = WebService.SET_POLL_MODERATION

        // Send request
        asyncHttpClient2?.post(
            url,
            params,
            object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    super.onSuccess(statusCode, headers, response)

                    if (response != null) {

                        // Result
                        if (response.has("result")) {
                            // Checked by key, so a reply whose error text only mentions the word
                            // falls through to the error branch.
                            val res = response.getString("result")
                            // getString coerces numbers and booleans to text, so only a blank
                            // string reaches the warning branch.
                            if (res.isNullOrBlank()) {
                                Toast.makeText(applicationContext, "Rejection seemed successful, but error getting result. Check with backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show()
                                notifyPollListChanged()
                            }
                        }
                        // Error
                        else if (response.toString().contains("error")) {
                            val res = response.getString("error")
                            if (res.isNullOrBlank()) {
                                Toast.makeText(applicationContext, "Unknown error, please use backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)

                    // Any network or HTTP failure gives this one generic toast; neither the status
                    // code nor the error body is shown.
                    Toast.makeText(applicationContext, "Failure reaching the server, please try again", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Same request and reply handling as rejectPoll, but with decision "approve_and_open_test" and
     * no reason; its confirmation dialog describes this as sending the poll to test devices.
     */
    private fun approveTest() {
        // Create request params
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("poll_id", pollItem.pollId)
        params.put("decision", "approve_and_open_test")

        var url = WebService.SET_POLL_MODERATION

        // Send request
        asyncHttpClient2?.post(
            url,
            params,
            object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    super.onSuccess(statusCode, headers, response)

                    if (response != null) {
                        // Result
                        if (response.has("result")) {
                            val res = response.getString("result")
                            if (res.isNullOrBlank()) {
                                Toast.makeText(applicationContext, "Approval seemed successful, but error getting result. Check with backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show()
                                notifyPollListChanged()
                            }
                        }
                        // Error
                        else if (response.toString().contains("error")) {
                            val res = response.getString("error")
                            if (res.isNullOrBlank()) {
                                Toast.makeText(applicationContext, "Unknown error, please use backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    Toast.makeText(applicationContext, "Failure reaching the server, please try again", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Same reply handling as approveTest; only the decision value differs, "approve_and_open".
     */
    private fun approvePoll() {
        // Create request params
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("poll_id", pollItem.pollId)
        params.put("decision", "approve_and_open")

        var url = WebService.SET_POLL_MODERATION

        // Send request
        asyncHttpClient2?.post(
            url,
            params,
            object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    super.onSuccess(statusCode, headers, response)

                    if (response != null) {
                        // Result
                        if (response.has("result")) {
                            val res = response.getString("result")
                            if (res.isNullOrBlank()) {
                                Toast.makeText(applicationContext, "Approval seemed successful, but error getting result. Check with backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show()
                                // The event is posted only on a non-blank result, so a blank reply
                                // does not signal any poll-list change.
                                notifyPollListChanged()
                            }
                        }
                        // Error
                        else if (response.toString().contains("error")) {
                            val res = response.getString("error")
                            if (res.isNullOrBlank()) {
                                Toast.makeText(applicationContext, "Unknown error, please use backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    Toast.makeText(applicationContext, "Failure reaching the server, please try again", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Loads the shareable tweet text for open SMS polls. Its status check is exact and
     * case-sensitive against pollItem, whereas setData compares pollResult.status ignoring case.
     */
    private fun fetchPollTweet() {
        if ("open" != pollItem.status) {
            return
        }

        if (pollItem.isSmsType) {
            val pollTweet = findViewById<MAEditText>(R.id.poll_tweet)
            val copyTweet = findViewById<AppCompatButton>(R.id.copy_tweet)
            // The field is shown before the request completes. It is hidden again only when the
            // reply lacks a usable "tweet" value, not when the request itself fails.
            pollTweet.visibility = View.VISIBLE

            // Create request params
            val params = RequestParams()
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
            params.put("filetype", "json")
            params.put("poll_id", pollItem.pollId)

            // Send request
            asyncHttpClient2?.get(
                WebService.GET_POLL_TWEET,
                params,
                object : JsonHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                        super.onSuccess(statusCode, headers, response)
                        Log.d(TAG, "fetchPollTweet -> Success")

                        if (response != null) {

                            // A missing "tweet" key makes getString throw a JSONException. That
                            // lands in the catch below, which hides both the field and the copy
                            // button.
                            try {
                                val tweet = response.getString("tweet")
                                pollTweet.setText(tweet)
                                copyTweet.visibility = View.VISIBLE
                                // Copies the field's text at click time, so the clipboard gets the
                                // field's current contents rather than the fetched string.
                                copyTweet.setOnClickListener {
                                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("text", pollTweet.text)
                                    clipboard.setPrimaryClip(clip)
                                    Toast.makeText(
                                            this@PollResultActivity.getApplicationContext(),
                                            "Text copied to clipboard",
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } catch (e: Exception) {
                                pollTweet.visibility = View.GONE
                                copyTweet.visibility = View.GONE
                            }
                        }
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                        super.onFailure(statusCode, headers, throwable, errorResponse)
                        // hideProgressBar also re-shows the header and result list; the tweet
                        // field keeps the visibility set above.
                        hideProgressBar()
                        if (errorResponse != null) {
                            Log.d(TAG, "fetchPollTweet -> Fail -> $errorResponse")
                        }
                    }
                })
        }
    }

    /**
     * Binds a fetched result. A non-empty error string short-circuits to the empty view. Otherwise
     * the header, demographic rows, audience toggle and question tree are bound in that order. The
     * addAudienceField calls must come before bindAudienceToggle, which decides visibility by
     * counting the rows they add.
     */
    private fun setData(pollResult: PollResult) {
        if (!TextUtils.isEmpty(pollResult.error)) {
            showEmptyResult()
            return
        }

        // Show tweet container if Open SMS poll was found
        if ("open".equals(pollResult.status, ignoreCase = true)) {
            // The status check above ignores case, so "OPEN" also passes. fetchPollTweet then
            // applies its own exact check on pollItem.status.
            if (pollItem.isSmsType) {
                fetchPollTweet()
            }
        }

        // Header: title, status chip, meta line, stat cards and the interests chip flex.
        bindHeader(pollResult)

        // Demographics
        addAudienceField(getString(R.string.gender), pollResult.gender)
        // Null or blank values are skipped, so only answered fields become rows. Rows are appended
        // to ll_demographics, which is not cleared here.
        addAudienceField(getString(R.string.lbl_income), pollResult.householdIncome)
        addAudienceField(getString(R.string.lbl_ethnicity), pollResult.race)
        addAudienceField(getString(R.string.lbl_political_affiliation), pollResult.politicalParty)
        addAudienceField(getString(R.string.lbl_education), pollResult.education)
        addAudienceField(getString(R.string.lbl_occupation), pollResult.employmentStatus)
        addAudienceField(getString(R.string.lbl_marital_status), pollResult.maritalStatus)
        addAudienceField(getString(R.string.lbl_parental_status), pollResult.parentalStatus)
        addAudienceField(getString(R.string.lbl_language), pollResult.language)

        bindAudienceToggle()

        // Result tree
        val adapter = PollQuestionTreeAdapter(this, pollResult)
        // Nested scrolling is off, so the list does not consume nested scroll events itself.
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = adapter
    }

    /**
     * No result data. Show only the header (title + status chip + meta line)
     * and an "empty" notice.
     */
    private fun showEmptyResult() {
        findViewById<LinearLayout>(R.id.poll_header).visibility = View.VISIBLE

        val titleView = findViewById<CATextView>(R.id.tv_poll_title)
        // The title, status chip and meta line come from the intent's pollItem, since the result
        // here only carried an error.
        titleView.text = pollItem.title.orEmpty()
        titleView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())

        findViewById<StatusChipView>(R.id.chip_poll_status)
            .set(StatusChipView.forStatus(pollItem.status))

        // Meta line
        val metaView = findViewById<CATextView>(R.id.tv_poll_meta)
        // Blank parts are dropped before joining. A blank role label leaves just the relative
        // date; two blanks give an empty string, and the line is hidden.
        val meta = listOf(
            StatusChipView.forRole(pollItem.participationType, pollItem.status).label,
            PollUtils.formatRelative(PollUtils.relevantDateFor(pollItem))
        ).filter { it.isNotBlank() }.joinToString(" · ")
        metaView.text = meta
        metaView.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        metaView.visibility = if (meta.isEmpty()) View.GONE else View.VISIBLE

        // Hide all numeric stats + interests + audience rail
        listOf(R.id.stat_respondents, R.id.stat_age, R.id.stat_gender, R.id.stat_credits)
            .forEach { findViewById<View>(it).visibility = View.GONE }
        // The stat cards are made GONE here, collapsing their slots, unlike bindStatCard, which
        // uses INVISIBLE.
        findViewById<CATextView>(R.id.tv_interests_label).visibility = View.GONE
        findViewById<FlexboxLayout>(R.id.interests_chips).visibility = View.GONE
        findViewById<LinearLayout>(R.id.audience_toggle).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_demographics).visibility = View.GONE

        // Hide the result tree (no questions), show the empty notice
        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        // hideProgressBar made the recycler visible just before this, so the empty notice swaps it
        // out here.
        findViewById<CATextView>(R.id.tv_result_empty).apply {
            text = getString(R.string.poll_result_empty)
            setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            visibility = View.VISIBLE
        }
    }

    /**
     * Posts a sticky [PollListChangedEvent] after a moderation decision.
     */
    private fun notifyPollListChanged() {
        // Posted as sticky, so an EventBus subscriber that registers after this call still
        // receives the latest event.
        EventBus.getDefault().postSticky(PollListChangedEvent())
    }

    /**
     * Title and status come from the result, while bindMetaLine reads the role and the date from
     * pollItem.
     */
    private fun bindHeader(pollResult: PollResult) {
        findViewById<CATextView>(R.id.tv_poll_title).apply {
            text = pollResult.title.orEmpty()
            setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        }

        findViewById<StatusChipView>(R.id.chip_poll_status).set(StatusChipView.forStatus(pollResult.status))

        bindMetaLine(pollResult)
        bindStatCards(pollResult)
        bindInterests(pollResult)
    }

    /**
     * Joins up to three parts with " · ": role label, relative date and a duration phrase.
     * Example: a non-blank role, a non-blank date and pollTimelengthInHours "24" on an open poll
     * give three parts, the last being the closes-in string formatted with "24". A closed poll
     * uses the lasted string instead. A null, non-numeric or zero duration adds nothing.
     */
    private fun bindMetaLine(pollResult: PollResult) {
        val parts = mutableListOf<String>()
        StatusChipView.forRole(pollItem.participationType, pollItem.status).label
            .takeIf { it.isNotBlank() }?.let { parts += it }
        val relative = PollUtils.formatRelative(PollUtils.relevantDateFor(pollItem))
        if (relative.isNotBlank()) parts += relative
        val duration = pollResult.pollTimelengthInHours?.toIntOrNull() ?: 0
        if (duration > 0) {
            parts += if ("open".equals(pollResult.status, ignoreCase = true)) {
                getString(R.string.poll_closes_in, duration.toString())
            } else {
                getString(R.string.poll_lasted, duration.toString())
            }
        }
        findViewById<CATextView>(R.id.tv_poll_meta).apply {
            text = parts.joinToString(" · ")
            setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            visibility = if (parts.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Fills the respondents, age and credits cards through bindStatCard, each turning invisible
     * when its value is missing; the gender card is always shown.
     */
    private fun bindStatCards(pollResult: PollResult) {
        // Respondent count (+ minimum-required label when set)
        val respondents = pollResult.numberOfRespondents.takeIf { it > 0 }
        bindStatCard(R.id.stat_respondents, getString(R.string.poll_stat_respondents),
            respondents?.toString(), minRequiredLabel(pollResult))

        // Average respondent age + target age range
        val minAge = pollResult.minAge
        val maxAge = pollResult.maxAge
        // The target-range sub-line needs both bounds; if either is blank, it is omitted.
        val ageSub = if (!minAge.isNullOrBlank() && !maxAge.isNullOrBlank())
            getString(R.string.poll_age_target, minAge, maxAge) else null
        bindStatCard(R.id.stat_age, getString(R.string.poll_stat_avg_age),
            pollResult.avgAgeRespondents?.takeIf { it.isNotBlank() }, ageSub)

        // Credits per response
        val credits = pollResult.creditsPerResponse?.takeIf { it.isNotBlank() }
        bindStatCard(R.id.stat_credits, getString(R.string.poll_stat_per_response),
            credits?.let { getString(R.string.poll_credits_unit, it) }, null)

        bindGenderCard(pollResult)
    }

    /**
     * Example: a minimum of "30" with 42 respondents gives the met label. With 12 respondents, or
     * a non-numeric minimum such as "30+", the plain required label is used. A blank or null
     * minimum returns null, which hides the sub-line.
     */
    private fun minRequiredLabel(pollResult: PollResult): String? {
        val minRequired = pollResult.minimumResponsesRequired?.takeIf { it.isNotBlank() } ?: return null
        val required = minRequired.toIntOrNull()
        return when {
            required != null && pollResult.numberOfRespondents >= required ->
                getString(R.string.poll_min_required_met, minRequired)
            else ->
                getString(R.string.poll_min_required, minRequired)
        }
    }

    /**
     * Gender row: a three-segment proportion bar + the female/male/other
     * percentages.
     */
    private fun bindGenderCard(pollResult: PollResult) {
        // Percentages arrive as strings, and unparseable ones count as absent. Example: female
        // "40", male absent and other "10" give malePct 100 − 40 − 10 = 50 and a total of 100.
        // With both female and male absent, total is 0 and the card shows the no-answers text even
        // if other is set.
        val female = pollResult.percentFemaleRespondents?.toFloatOrNull()
        val male = pollResult.percentMaleRespondents?.toFloatOrNull()
        val haveSplit = female != null || male != null
        val femalePct = female ?: 0f
        val other = pollResult.percentOtherGenderRespondents?.toFloatOrNull() ?: 0f
        // Clamped so that female plus other above 100 yields 0 rather than a negative segment
        // weight.
        val malePct = male ?: (100f - femalePct - other).coerceAtLeast(0f)
        val total = if (haveSplit) femalePct + malePct + other else 0f

        val root = findViewById<View>(R.id.stat_gender)
        root.visibility = View.VISIBLE
        (root.background?.mutate() as? GradientDrawable)?.apply {
            // mutate() gives this view its own drawable state, so the fill and stroke do not
            // spread to other views sharing the background. A background that is not a
            // GradientDrawable is left untouched.
            setColor(PollSurface.fill(0.08f))
            setStroke(dpToPx(1f), PollSurface.stroke(0.25f))
        }

        val label = root.findViewById<CATextView>(R.id.tv_stat_label)
        label.text = getString(R.string.gender)
        label.setTextColor(ThemeManager.getTextOnBackgroundSecondary())

        val value = root.findViewById<CATextView>(R.id.tv_stat_value)
        val bar = root.findViewById<LinearLayout>(R.id.bar_stat)
        val sub = root.findViewById<CATextView>(R.id.tv_stat_sub)

        // Reached when neither female nor male parsed, or when the three values sum to 0 or less.
        if (total <= 0f) {
            // No respondents yet
            value.visibility = View.VISIBLE
            value.text = getString(R.string.poll_no_answers_yet)
            value.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            // The textSize property is in sp, so this sets 13 sp for the message.
            value.textSize = 13f
            bar.visibility = View.GONE
            sub.visibility = View.GONE
            return
        }

        value.visibility = View.GONE
        bar.visibility = View.VISIBLE
        val accent = ThemeManager.getColor()
        // The weights are the raw percentages, so LinearLayout sizes the segments in proportion
        // even when they do not sum to 100. Alpha drops by 0.35 per index: 1.0, 0.65 and 0.30 for
        // female, male and other.
        listOf(R.id.bar_seg_1 to femalePct, R.id.bar_seg_2 to malePct, R.id.bar_seg_3 to other)
            .forEachIndexed { index, (id, weight) ->
                root.findViewById<View>(id).apply {
                    layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { this.weight = weight }
                    setBackgroundColor(ThemeManager.adjustAlpha(accent, 1f - index * 0.35f))
                }
            }

        sub.visibility = View.VISIBLE
        sub.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        // The three-part legend is used only when other is above zero; otherwise only female and
        // male are listed.
        sub.text = if (other > 0f) {
            getString(R.string.poll_gender_legend_other, fmtPercent(femalePct), fmtPercent(malePct), fmtPercent(other))
        } else {
            getString(R.string.poll_gender_legend, fmtPercent(femalePct), fmtPercent(malePct))
        }
    }

    /**
     * Whole values print without decimals (50.0 gives "50"); others get one decimal (33.33 gives
     * "33.3"). String.format uses the default locale, so the decimal separator may be a comma.
     */
    private fun fmtPercent(value: Float): String =
        if (value % 1f == 0f) value.toInt().toString() else String.format("%.1f", value)

    /** Bind one mini-stat card; no value → make the card invisible. */
    private fun bindStatCard(cardId: Int, label: String, value: String?, sub: String?) {
        val root = findViewById<View>(cardId)
        if (value.isNullOrBlank()) {
            // Keep the card's slot but make it invisible rather than collapsing it.
            root.visibility = View.INVISIBLE
            return
        }
        root.visibility = View.VISIBLE
        (root.background?.mutate() as? GradientDrawable)?.apply {
            // Same mutated tint as the gender card, so all cards share one surface style.
            setColor(PollSurface.fill(0.08f))
            setStroke(dpToPx(1f), PollSurface.stroke(0.25f))
        }
        root.findViewById<CATextView>(R.id.tv_stat_label).apply {
            text = label
            setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        }
        root.findViewById<CATextView>(R.id.tv_stat_value).apply {
            text = value
            setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        }
        root.findViewById<CATextView>(R.id.tv_stat_sub).apply {
            // A null or blank sub-line is cleared and collapsed, so the card shows only its label
            // and value.
            text = sub.orEmpty()
            setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            visibility = if (sub.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    /** Collapsible audience details — collapsed by default. */
    private fun bindAudienceToggle() {
        val toggle = findViewById<LinearLayout>(R.id.audience_toggle)
        val box = findViewById<LinearLayout>(R.id.ll_demographics)
        val caret = findViewById<AppCompatImageView>(R.id.audience_caret)
        val label = findViewById<CATextView>(R.id.tv_audience_label)

        // The rows that addAudienceField added decide this: with none, both the toggle row and the
        // box stay hidden.
        if (box.childCount == 0) {
            toggle.visibility = View.GONE
            box.visibility = View.GONE
            return
        }
        toggle.visibility = View.VISIBLE
        box.visibility = View.GONE
        label.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        caret.setImageResource(R.drawable.ic_expand_more_black_24dp)
        caret.imageTintList = ColorStateList.valueOf(ThemeManager.getTextOnBackgroundSecondary())

        toggle.setOnClickListener {
            // The box's current visibility is read on each click instead of keeping a flag, so it
            // is the only record of the expanded state.
            val expanding = box.visibility != View.VISIBLE
            box.visibility = if (expanding) View.VISIBLE else View.GONE
            caret.setImageResource(
                if (expanding) R.drawable.ic_expand_less_black_24dp
                else R.drawable.ic_expand_more_black_24dp
            )
            caret.imageTintList = ColorStateList.valueOf(ThemeManager.getTextOnBackgroundSecondary())
        }
    }

    /**
     * Removes old chips first, so repeat calls do not duplicate them. Up to four interests are
     * taken; nulls and blanks drop out, and with none left both the label and the chip area are
     * hidden.
     */
    private fun bindInterests(pollResult: PollResult) {
        val flex = findViewById<FlexboxLayout>(R.id.interests_chips)
        val label = findViewById<CATextView>(R.id.tv_interests_label)
        flex.removeAllViews()

        val interests = listOfNotNull(
            pollResult.interest1, pollResult.interest2, pollResult.interest3, pollResult.interest4
        ).filter { it.isNotBlank() }

        if (interests.isEmpty()) {
            flex.visibility = View.GONE
            label.visibility = View.GONE
            return
        }
        flex.visibility = View.VISIBLE
        label.visibility = View.VISIBLE
        label.setTextColor(ThemeManager.getTextOnBackgroundSecondary())

        interests.forEach { interest ->
            val chip = CATextView(this).apply {
                text = interest
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                maxLines = 1
                setPadding(dpToPx(10f), dpToPx(5f), dpToPx(10f), dpToPx(5f))
                // Each chip gets its own mutated copy of the pill drawable, so tinting one leaves
                // the others unchanged. If the drawable is not a GradientDrawable, the chip ends
                // up with no background.
                background = ContextCompat.getDrawable(this@PollResultActivity, R.drawable.bg_pill_chip)?.mutate()
                    ?.let { it as? GradientDrawable }
                    ?.apply {
                        setColor(PollSurface.fill(0.12f))
                        setStroke(dpToPx(1f), PollSurface.stroke(0.4f))
                    }
                val lp = FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT
                )
                // Margins on the end and bottom only give 6 dp gaps between chips and between
                // wrapped rows.
                lp.setMarginEnd(dpToPx(6f))
                lp.bottomMargin = dpToPx(6f)
                layoutParams = lp
            }
            flex.addView(chip)
        }
    }

    /**
     * toInt truncates: 1 dp at density 2.75 gives 2 px, and 0.3 dp at density 1 gives 0.
     */
    private fun dpToPx(dp: Float): Int =
        (dp * resources.displayMetrics.density).toInt()

    /**
     * Skipping blanks keeps bindAudienceToggle's child count equal to the number of fields with
     * content.
     */
    private fun addAudienceField(title: String, desc: String?) {
        if (!desc.isNullOrBlank()) addDemographicsField(title, desc)
    }

    private fun addDemographicsField(title: String, desc: String) {
        val demographics = findViewById<LinearLayout>(R.id.ll_demographics)
        // Inflating with attachToRoot false applies the container's layout params to the row
        // without adding it yet; addView below appends it.
        val view = LayoutInflater.from(this).inflate(R.layout.item_result_demographic, demographics, false)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = title
        tvTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        val tvDesc = view.findViewById<TextView>(R.id.tv_desc)
        tvDesc.text = desc
        tvDesc.setTextColor(ThemeManager.getTextOnBackgroundSecondary())

        demographics.addView(view)
    }

    /**
     * The inverse of hideProgressBar, acting on the same three views.
     */
    private fun showProgressBar() {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.poll_header).visibility = View.GONE
    }

    /**
     * Shows the list and header unconditionally, so any caller that needs them hidden, such as
     * showEmptyResult, must run after this.
     */
    private fun hideProgressBar() {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.poll_header).visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home arrow behaves like the back button.
            android.R.id.home -> {
                super@PollResultActivity.onBackPressed()
                return true

            }
            else -> return super@PollResultActivity.onOptionsItemSelected(item)
        }
    }

    /**
     * Always sets moderating to false, so this entry opens the read-only view.
     * FLAG_ACTIVITY_NO_ANIMATION skips the transition when refreshWithoutAnimation is true.
     */
    fun launch(context: CACompatActivity, pollItem: PollItem, refreshWithoutAnimation: Boolean) {
        val intent = Intent(context, PollResultActivity::class.java).apply {
            putExtra(ARG_POLL_ITEM, pollItem)
            putExtra(ARG_MODERATING, false)
            if (refreshWithoutAnimation) addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        context.startActivity(intent)
    }

    /**
     * The extra keys are private, so only this class can build intents that use them.
     */
    companion object {
        private const val ARG_POLL_ITEM = "poll_item"
        private const val ARG_MODERATING = "moderating"
    }
}
