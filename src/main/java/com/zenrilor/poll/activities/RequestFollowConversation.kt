/*
 * Shows one poll respondent's gender, age and answer, and lets the user enter a nickname and ask
 * the server to start a follow-on conversation with that person. onCreate reads the poll id and
 * respondent from the intent extras that launch writes, fills the views through setData and wires
 * the button to requestInitiateChat. That method posts the ids and the nickname, with a progress
 * dialog that each result callback hides. On a SUCCESS status it sets an opt-in preference and
 * replaces this screen with MainActivity, asking it to show poll discussions. Background and
 * button colors are re-applied through blocks registered with LiveViewManager.
 */
package com.zenrilor.poll.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MAEmojiEditText
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.WebService
import com.zenrilor.poll.models.RespondentsItem
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

class RequestFollowConversation : CACompatActivity() {

    private val TAG = RequestFollowConversation::class.java.simpleName
    /**
     * Stays 0 when the "poll_id" extra is missing, and is sent to the server unchanged in that
     * case.
     */
    private var pollId: Int = 0
    /**
     * Assigned in onCreate before setData runs or the button gets its listener. When the extra is
     * missing the activity finishes first, so nothing reads this field unassigned.
     */
    private lateinit var recipientItem: RespondentsItem
    /**
     * Holds the gender icon chosen by setData. It stays null when the gender matches none of the
     * four known values.
     */
    private var mDefaultDrawable: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_request_follow_conversation)
        setTitle(R.string.initiate_follow_chat)
        showBackButton(true)
        showTokenBalance(true, false)

        // These extra keys must match the ones written in launch.
        pollId = intent.getIntExtra("poll_id", 0)
        // The safe cast turns both a missing extra and a value of another type into null.
        val item = intent.getSerializableExtra("respondent_item") as? RespondentsItem

        // Returning right after finish() skips setData and the listener setup, which both need
        // recipientItem.
        if (item == null) {
            finish()
            return
        } else {
            recipientItem = item
        }

        setData()

        val button = findViewById<ImageButton>(R.id.fab)
        button.setOnClickListener { requestInitiateChat() }

        // The block sets the root's background from the current theme. LiveViewManager decides
        // when it runs, keyed by the BACKGROUND preference and tied to this activity.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this) {
            val root = findViewById<ConstraintLayout>(R.id.root)
            root.setBackgroundColor(ThemeManager.getBackgroundColor())
        }

        LiveViewManager.registerView(CAPreference.THEME, this) {
            button.background = ThemeManager.getPressedColorRippleDrawable()
        }

    }

    /**
     * This is an instance method, so the caller needs an instance to call it. onCreate reads the
     * respondent back with getSerializableExtra, so it must be passed as a Serializable extra.
     */
    fun launch(
        context: CACompatActivity, respondentsItem: RespondentsItem, pollId: Int,
        refreshWithoutAnimation: Boolean
    ) {
        val intent = Intent(context, RequestFollowConversation::class.java)
        intent.putExtra("poll_id", pollId)
        intent.putExtra("respondent_item", respondentsItem)

        // Passing true suppresses the opening transition, for example when the screen is reopened
        // only to refresh it.
        if (refreshWithoutAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }

        context.startActivity(intent)
    }

    private fun requestInitiateChat() {

        var input = findViewById<MAEmojiEditText>(R.id.input_title)
        // A null or empty nickname shows a toast and sends nothing. Whitespace-only text such as "
        // " counts as filled and is sent.
        if (input.text.isNullOrEmpty()) {
            Console.toastThemed(getString(R.string.enter_all_fields), true, 1)
        } else {
            // The dialog opens before the post is made, and every callback below closes it when
            // the request ends.
            showProgressDialog()
            setProgressMessage(getString(R.string.requesting_initiate_chat))

            val requestParams = RequestParams()
            // The sender is identified by both the hashed and the encrypted user id from
            // preferences. The recipient is identified by the respondent's hashed id.
            requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
            requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
            requestParams.put("recipient_user_id", recipientItem.hashedUserId)
            requestParams.put("poll_id", pollId)
            requestParams.put("recipient_nickname", input.text.toString())

            asyncHttpClient2?.post(WebService.INITIATE_POLL_FOLLOW_ON_DISCUSSION, requestParams, object : JsonHttpResponseHandler() {
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    response: JSONObject?
                ) {
                    super.onSuccess(statusCode, headers, response)
                    hideProgressDialog()
                    Log.d(TAG, "Initiate Follow On Conversation -> Success")

                    // A body with both "status" and "message" is handled by status. Otherwise an
                    // "error" field is shown if present, and any other body, including null, gives
                    // a generic error.
                    if (response != null && response.has("status") && response.has("message")) {
                        val jsonObjectStatus = response.get("status").toString()
                        val jsonObjectStatusMessage = response.get("message").toString()
                        // The comparison is exact and case-sensitive, so a status of "success"
                        // takes the else branch and only shows the message.
                        if (jsonObjectStatus.equals("SUCCESS")) {
                            Console.toastThemed(jsonObjectStatusMessage,true,1)
                            // The opt-in flag is saved before navigation, so it is already set
                            // when MainActivity starts.
                            CAPreferences.setBoolean(CAPreference.OPT_INTO_INITIATE_A_DISCUSSION_POLLING,true)
                            val intent = Intent(this@RequestFollowConversation, MainActivity::class.java)
                            intent.putExtra("show_poll_discussions", true)
                            // This screen finishes with a fade, and MainActivity opens with
                            // "show_poll_discussions" set to true.
                            finish()
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            startActivity(intent)
                        } else {
                            Console.toastThemed(jsonObjectStatusMessage,true,1)
                        }
                    } else if (response != null && response.has("error")){
                        // This branch also covers a body that has "status" but lacks "message",
                        // provided it has "error".
                        Console.toastThemed(response.get("error").toString(),true,1)
                    } else {
                        // Reached for a null body, or for a body with neither the status/message
                        // pair nor an "error" field.
                        Console.toastThemed(getString(R.string.unknown_error),true,1)
                    }

                }


                // This overload handles a JSON error body. The body itself is ignored, and the
                // text comes from ApiErrorUtils using only the throwable and the status code.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    throwable: Throwable,
                    errorResponse: JSONObject?
                ) {
                    // The progress dialog is hidden in every callback, so it never stays open
                    // after the request ends.
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    hideProgressDialog()

                    val apiErrorUtils = ApiErrorUtils()
                    val error = apiErrorUtils.getErrorMessage(throwable, statusCode)
                    Console.toastThemed(error, true,1)
                }

                // This overload handles a non-JSON error body and treats it like the JSON one. The
                // raw responseString is never shown to the user.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    responseString: String?,
                    throwable: Throwable
                ) {
                    super.onFailure(statusCode, headers, responseString, throwable)
                    hideProgressDialog()

                    val apiErrorUtils = ApiErrorUtils()
                    val error = apiErrorUtils.getErrorMessage(throwable, statusCode)
                    Console.toastThemed(error, true,1)
                }
            })
        }

    }

    /**
     * Called once from onCreate. Views whose data is empty are hidden together with their labels
     * rather than left blank.
     */
    private fun setData() {
        val mAvatar = findViewById<AvatarView>(R.id.avatar)

        // Gender is matched ignoring case against four values. For example, "Female" picks the
        // female icon, while null or any other text leaves the avatar with no image.
        if ("female".equals(recipientItem.gender, true)) {
            // Only API levels above M use the framework getDrawable with the theme. API 23 and
            // below go through VectorDrawableCompat.
            mDefaultDrawable = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                resources.getDrawable(
                        R.drawable.ic_female_icon_01,
                        theme
                )
            } else {
                VectorDrawableCompat.create(
                        resources, R.drawable.ic_female_icon_01,
                        theme
                )
            }
            // The icon is tinted with the theme color using SRC_ATOP, so its shape is kept. The
            // safe call covers a null drawable.
            mDefaultDrawable?.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            mAvatar.setImageDrawable(mDefaultDrawable)
        } else if ("male".equals(recipientItem.gender, true)) {
            mDefaultDrawable = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                resources.getDrawable(
                        R.drawable.ic_contacts,
                        theme
                )
            } else {
                VectorDrawableCompat.create(
                        resources, R.drawable.ic_contacts,
                        theme
                )
            }
            mDefaultDrawable?.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            mAvatar.setImageDrawable(mDefaultDrawable)
        } else if ("trans".equals(recipientItem.gender, true)) {
            mDefaultDrawable = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                resources.getDrawable(
                        R.drawable.ic_trans_icon_01,
                        theme
                )
            } else {
                VectorDrawableCompat.create(
                        resources, R.drawable.ic_trans_icon_01,
                        theme
                )
            }
            mDefaultDrawable?.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            mAvatar.setImageDrawable(mDefaultDrawable)
        } else if ("binary".equals(recipientItem.gender, true)) {
            mDefaultDrawable = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                resources.getDrawable(
                        R.drawable.ic_nonbinary_gender_symbol_01,
                        theme
                )
            } else {
                VectorDrawableCompat.create(
                        resources, R.drawable.ic_nonbinary_gender_symbol_01,
                        theme
                )
            }
            mDefaultDrawable?.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            mAvatar.setImageDrawable(mDefaultDrawable)
        } else {
            mAvatar.setImageDrawable(null)
        }

        val mGender = findViewById<CATextView>(R.id.gender_value)
        // An empty or null gender hides both the value and its label.
        if (!TextUtils.isEmpty(recipientItem.gender)){
            mGender.text = recipientItem.gender
        } else {
            findViewById<CATextView>(R.id.gender_label).visibility = View.GONE
            mGender.visibility = View.GONE
        }

        val mAge = findViewById<CATextView>(R.id.age_value)
        // Age is handled the same way as gender: an empty or null value hides both the value and
        // its label.
        if (!TextUtils.isEmpty(recipientItem.age)){
            mAge.text = recipientItem.age
        } else {
            mAge.visibility = View.GONE
            findViewById<CATextView>(R.id.age_label).visibility = View.GONE
        }

        val input = findViewById<MAEmojiEditText>(R.id.input_title)
        input.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        input.setHintTextColor(ThemeManager.getTextOnBackgroundPrimary())

        val cardView = findViewById<CardView>(R.id.card_view)
        // BALANCED lightens the card from the background color, while ENHANCED and every other
        // theme darken it.
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            cardView.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN)
        } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
            cardView.background.setColorFilter(ColorUtils.lighten(ThemeManager.getBackgroundColor()), PorterDuff.Mode.LIGHTEN)
        } else {
            cardView.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN)
        }

        val mAnswer = findViewById<MAEmojiTextView>(R.id.recipient_answer)
        // A null or empty answer hides the answer text and its label.
        if(recipientItem.answerText != null && recipientItem.answerText!!.isNotEmpty()) {
            mAnswer.text = recipientItem.answerText
        } else {
            mAnswer.visibility = View.GONE
            findViewById<CATextView>(R.id.recipient_answer_label).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar home arrow acts like the back button and consumes the event.
        if (id == android.R.id.home) {
            super.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
