/*
 * Shows the current user's polls in a list fetched from the server, with one empty-state area that
 * serves as loading hint, error message and retry button. onCreate binds the views, wires the
 * floating button and theme callbacks, then starts fetchPollList. Each fetch first calls
 * showProgressBar. The response handler then calls hideProgressBar and either fills the list
 * through setAdapter or clears it through cleanAdapter and shows the error state. The retry action
 * calls fetchPollList again, so the same cycle starts over from the loading state.
 */
package com.zenrilor.poll.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.ViewUtil
import com.zenrilor.personality.WebService
import com.zenrilor.poll.adapters.PollListingAdapter
import com.zenrilor.poll.models.PollItems
import com.zenrilor.surveyui.activities.SurveyCreatorActivity
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

class PollListingActivity : CACompatActivity() {

    /**
     * Assigned in onCreate before the first fetch; showProgressBar, hideProgressBar and setAdapter
     * dereference it with !!, so moving fetchPollList above the findViewById calls would throw.
     */
    private var mRecyclerView: RecyclerView? = null
    private var mProgressBar: ProgressBar? = null
    private var mAdapter: PollListingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_listing)

        setTitle(R.string.lbl_polls)
        showBackButton(true)
        mRecyclerView = findViewById(R.id.rv_poll)
        mProgressBar = findViewById(R.id.pb_poll)

        val fab: ImageButton = findViewById(R.id.fab)
        with(this)
        {
            // Three handlers are passed: the first returns false, the second opens the survey
            // creator with no extras, and the third opens it with heldLong set so the creator can
            // tell the two launches apart.
            ViewUtil.setOnVeryLongClickListener(fab,
                { _ -> false},
                 { _ ->
                    startActivity(Intent(this, SurveyCreatorActivity::class.java))
                  },
                 { _ ->
                     val intent = Intent(this, SurveyCreatorActivity::class.java)
                     intent.putExtra("heldLong", true)
                     startActivity(intent)
                  }
            )
        }
        fetchPollList()
        // The callback repaints both the floating button's ripple background and its icon tint
        // from ThemeManager.
        LiveViewManager.registerView(CAPreference.THEME, this)
        { _: String? ->
            fab.background = ThemeManager.getPressedColorRippleDrawable()
            fab.drawable.setColorFilter(
                ThemeManager.getTextOnColorPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        LiveViewManager.registerView(CAPreference.BACKGROUND, this)
         {
             val root = findViewById<CoordinatorLayout>(R.id.root)
             root.setBackgroundColor(ThemeManager.backgroundColor)
         }

        findViewById<AppCompatImageView>(R.id.empty_state_icon)
            .setColorFilter(
                ThemeManager.getTextOnBackgroundPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )
        // Retry: this action is shown only by the failure handlers, and fetching hides it again
        // through showProgressBar.
        findViewById<CATextView>(R.id.empty_state_action).setOnClickListener {
            onActionClick()
        }
    }

    private fun onActionClick() {
        fetchPollList()
    }

    companion object {
        internal val TAG = PollListingActivity::class.java.simpleName
    }

    /**
     * Sends the hashed and encrypted user ids as request parameters; each of the three handler
     * methods hides the progress bar right after calling super, before updating the list or error
     * views.
     */
    private fun fetchPollList() {
        showProgressBar()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        asyncHttpClient2?.get(
            WebService.GET_POLL_LIST_FOR_USER, params,
            object : JsonHttpResponseHandler() {
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>?,
                    response: JSONObject?
                ) {
                    super.onSuccess(statusCode, headers, response)
                    // hideProgressBar also hides every empty-state view, so an empty poll list
                    // shows only a blank RecyclerView.
                    hideProgressBar()
                    Log.d(TAG, "fetchPollList -> Success")
                    // A null body leaves the previous adapter in place; otherwise the whole JSON
                    // object is turned back into text and mapped onto PollItems by Gson.
                    if (response != null) {
                        setAdapter(Gson().fromJson(response.toString(), PollItems::class.java))
                    }
                }

                // Used when the error body parses as a JSON object; throwable is non-null here, so
                // the error message is always logged.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable,
                    errorResponse: JSONObject?
                ) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    hideProgressBar()
                    // Swaps in an empty adapter so polls from an earlier successful fetch don't
                    // stay visible behind the error text.
                    cleanAdapter()
                    with(findViewById<CATextView>(R.id.empty_state_text)) {
                        this@PollListingActivity.findViewById<AppCompatImageView>(R.id.empty_state_icon).visibility =
                            View.VISIBLE
                        this.visibility = View.VISIBLE
                        this.text = resources.getString(R.string.poll_list_fetch_error)
                    }
                    findViewById<CATextView>(R.id.empty_state_action).visibility = View.VISIBLE
                    val errorMessage =
                        ApiErrorUtils().getErrorMessage(throwable, statusCode)
                    Log.d(TAG, "fetchPollList -> Fail -> $errorMessage")
                }

                // Used for a body that is not a JSON object; it shows the same error views, but
                // throwable may be null, and then nothing is logged.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    responseString: String?,
                    throwable: Throwable?
                ) {
                    super.onFailure(statusCode, headers, responseString, throwable)
                    hideProgressBar()
                    cleanAdapter()
                    with(findViewById<CATextView>(R.id.empty_state_text)) {
                        this@PollListingActivity.findViewById<AppCompatImageView>(R.id.empty_state_icon).visibility =
                            View.VISIBLE
                        this.visibility = View.VISIBLE
                        this.text = resources.getString(R.string.poll_list_fetch_error)
                    }
                    findViewById<CATextView>(R.id.empty_state_action).visibility = View.VISIBLE
                    throwable?.let {
                        val errorMessage =
                            ApiErrorUtils().getErrorMessage(it, statusCode)
                        Log.d(TAG, "fetchPollList -> Fail -> $errorMessage")
                    }
                }
            }
        )
    }

    /**
     * Builds a new adapter and layout manager on every successful fetch instead of updating the
     * existing ones, passing pollList exactly as parsed.
     */
    private fun setAdapter(pollItems: PollItems) {
        mAdapter = PollListingAdapter(this@PollListingActivity, pollItems.pollList)
        mRecyclerView!!.layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.adapter = mAdapter
    }

    /**
     * Installs an adapter built with a null list in place of any previous one, then calls
     * notifyDataSetChanged so the view redraws from it.
     */
    private fun cleanAdapter() {
        mAdapter = PollListingAdapter(this@PollListingActivity, null)
        mRecyclerView?.adapter = mAdapter
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Loading state: the list is gone and the empty-state icon and text show the loading hint. The
     * retry action is set to GONE so it can't be clicked while this fetch is running.
     */
    private fun showProgressBar() {
        mProgressBar!!.visibility = View.VISIBLE
        mRecyclerView!!.visibility = View.GONE
        with(findViewById<CATextView>(R.id.empty_state_text)) {
            this@PollListingActivity.findViewById<AppCompatImageView>(R.id.empty_state_icon).visibility = View.VISIBLE
            this.visibility = View.VISIBLE
            this.text = resources.getString(R.string.hint_no_polls_loading)
        }
        findViewById<CATextView>(R.id.empty_state_action).visibility = View.GONE
    }

    /**
     * Sets every empty-state view to GONE; the failure handlers turn them back on afterwards, so
     * in onFailure this call must come before the error views are shown.
     */
    private fun hideProgressBar() {
        mProgressBar!!.visibility = View.GONE
        mRecyclerView!!.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.empty_state_icon).visibility = View.GONE
        findViewById<CATextView>(R.id.empty_state_text).visibility = View.GONE
        findViewById<CATextView>(R.id.empty_state_action).visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled by showBackButton, behaves like the system back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
