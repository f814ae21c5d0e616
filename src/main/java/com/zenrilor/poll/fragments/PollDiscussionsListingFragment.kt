/*
 * Shows the list of poll discussions the user follows, fetched from a web service into a
 * RecyclerView, with an empty-state panel for the loading, empty and error cases.
 * onActivityCreated binds the views, tints them from ThemeManager and starts the first fetch. The
 * empty-state action button repeats the fetch, and so does any RefreshNeededEvent, which arrives
 * only between onStart and onStop. Each fetch calls showProgressBar first; success then runs
 * hideProgressBar and setAdapter, while failure runs hideProgressBar, cleanAdapter and shows the
 * error text. setAdapter also starts a background pass that looks up follow contact details for
 * each poll.
 */
package com.zenrilor.poll.fragments

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evernote.android.state.State
import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MATabPageItem
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.adapters.PollDiscussionsListingAdapter
import com.zenrilor.poll.models.PollDiscussionsItems

import cz.msebera.android.httpclient.Header

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class PollDiscussionsListingFragment : CAFragment(), MATabPageItem {
    /**
     * The matching state-saver class saves and restores this under the key "Label", and onCreate
     * then overwrites it from the arguments when they are present.
     */
    @State
    override var label = arguments?.getParcelable<Label>("label") ?: Label(9L, order = 8L)

    /**
     * These three are set in onActivityCreated; showProgressBar, hideProgressBar and setAdapter
     * dereference them with !!, so those methods must not run before the views are bound.
     */
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PollDiscussionsListingAdapter? = null
    private var mProgressBar: ProgressBar? = null

    //Static Variables
    companion object {
        private val TAG = PollDiscussionsListingFragment::class.java.simpleName
        fun newInstance(label: Label) = PollDiscussionsListingFragment().apply {
            this.arguments = Bundle().apply {
                putParcelable("label", label)
            }
        }

        /**
         * Only a weak reference is kept, so once the fragment is collected get() returns null, and
         * getInstance returns null rather than making a new fragment, because the WeakReference
         * object itself is still non-null.
         */
        private var pollDiscussionsListingFragment: WeakReference<CAFragment>? = null
        /**
         * The label matters only on the first call; later calls return the cached fragment
         * whatever label is passed.
         */
        fun getInstance(label: Label): PollDiscussionsListingFragment? {
            if (null == pollDiscussionsListingFragment) {
                pollDiscussionsListingFragment = WeakReference(
                    newInstance(label)
                )
            }

            return pollDiscussionsListingFragment?.get() as PollDiscussionsListingFragment?
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments take precedence over saved state: a fragment built by newInstance always has
        // arguments, so the saved-state branch runs only for one created without them. The !!
        // throws if the arguments lack a "label" entry.
        if (arguments != null) {
            label = arguments?.getParcelable<Label>("label")!!
        } else if (savedInstanceState != null) {
            label = savedInstanceState.getParcelable<Label>("label") as Label
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_poll_discussions_listing, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {


        super.onActivityCreated(savedInstanceState)
        // requireView works here because onCreateView has already returned the inflated layout.
        mRecyclerView = requireView().findViewById(R.id.rv_poll)
        mProgressBar = requireView().findViewById(R.id.pb_poll)

        mProgressBar?.indeterminateDrawable?.setColorFilter(
            ThemeManager.getColor(),
            PorterDuff.Mode.SRC_ATOP
        )

        // Set up `BACKGROUND` theme
        LiveViewManager.registerView(CAPreference.BACKGROUND, this) {
            // The update is skipped when the view is gone; otherwise the colour change is posted
            // to the UI thread through mContext.
            if (view != null) {
                mContext?.let { context ->
                    context.runOnUiThread {
                        view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                    }
                }
            }
        }

        // Tints the empty-state icon and wires the action button as a retry that refetches the
        // list.
        view?.apply {
            findViewById<AppCompatImageView>(R.id.empty_state_icon)?.setColorFilter(
                ThemeManager.getTextOnBackgroundPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )
            findViewById<CATextView>(R.id.empty_state_action)?.apply {
                setOnClickListener {
                    this@PollDiscussionsListingFragment.onActionClick()
                }
            }
        }
        // the page loads its conversations when it opens
        fetchFollowOnDiscussionsPollList()


    }

    private fun onActionClick() {
        fetchFollowOnDiscussionsPollList()
    }

    /**
     * With no background URI the root view falls back to the plain theme colour; otherwise Glide
     * loads the image as a bitmap, skipping the disk cache.
     */
    override fun bindBackground() {
        view?.apply {
            val backgroundUrl = ThemeManager.getBackgroundUri()

            // === checks identity with the Uri.EMPTY instance, so an equal but distinct empty Uri
            // still goes down the Glide path.
            if (null == backgroundUrl || Uri.EMPTY === backgroundUrl) {
                requireView().background = null;
                requireView().setBackgroundColor(ThemeManager.getBackgroundColor());
                return
            }

            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)

            Glide.with(requireContext())
                .asBitmap()
                .load(backgroundUrl)
                .apply(options)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // Glide can call back after the fragment is detached; the isAdded check
                        // returns before the view and resources are touched.
                        if (!isAdded) {
                            return
                        }

                        this@PollDiscussionsListingFragment.view!!.background = null;
                        this@PollDiscussionsListingFragment.view!!.setBackgroundColor(ThemeManager.getBackgroundColor());

                        super.onLoadFailed(errorDrawable)
                    }

                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        if (!isAdded) {
                            return
                        }

                        val drawable = BitmapDrawable(this@PollDiscussionsListingFragment.resources, bitmap)
                        // Alpha 65 out of 255 (about 25% opaque) fades the image. It is set on the
                        // list itself, while the fallback paths colour the root view.
                        drawable.alpha = 65

                        mRecyclerView?.background = drawable
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Each call shows the loading state, then sends a GET with the hashed and encrypted user ids
     * from preferences; the handler callbacks hide the spinner afterwards. If asyncHttpClient2 is
     * null, the safe call sends nothing and the loading state stays shown.
     */
    fun fetchFollowOnDiscussionsPollList() {
        this.showProgressBar()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        CACompatActivity.asyncHttpClient2?.get(
            WebService.GET_FOLLOW_ON_DISCUSSIONS_POLL_LIST_FOR_USER,
            params,
            object : JsonHttpResponseHandler() {

                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>?,
                    response: JSONObject?
                ) {
                    super.onSuccess(statusCode, headers, response)
                    this@PollDiscussionsListingFragment.hideProgressBar()
                    Log.d(TAG, "fetchPollList -> Success")
                    // A null body only hides the spinner and keeps the current adapter; otherwise
                    // Gson maps the whole JSON object into PollDiscussionsItems.
                    response?.let {
                        this@PollDiscussionsListingFragment.setAdapter(
                            Gson().fromJson(
                                it.toString(),
                                PollDiscussionsItems::class.java
                            )
                        )
                    }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable,
                    errorResponse: JSONObject?
                ) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    this@PollDiscussionsListingFragment.hideProgressBar()
                    // The list is emptied, then the empty-state panel is reused with the
                    // fetch-error text and the retry action shown.
                    this@PollDiscussionsListingFragment.cleanAdapter()
                    view?.run {
                        findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility =
                            View.VISIBLE
                        findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.empty_state_text)?.text =
                            this@PollDiscussionsListingFragment.resources.getString(R.string.poll_conversation_list_fetch_error)
                        findViewById<CATextView>(R.id.empty_state_action)?.visibility =
                            View.VISIBLE
                    }
                    // The message is only logged, never shown to the user.
                    val message = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                    Log.d(TAG, "fetchPollList -> Fail -> $message")
                }
            }
        )
    }

    private fun setAdapter(pollItems: PollDiscussionsItems) {
        // Returns without changes when the fragment has no context. Each call builds a new adapter
        // instead of updating the old one.
        val ctx = context ?: return
        this.mAdapter = PollDiscussionsListingAdapter(
            this@PollDiscussionsListingFragment,
            ctx,
            pollItems.pollList
        )
        mRecyclerView!!.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView!!.adapter = mAdapter

        // For a non-empty list the empty state is hidden and, on the AsyncTask executor, each poll
        // gets a title that is passed with the item to getFollowContactDetails, whose listener
        // ignores both outcomes. For a null or empty list the adapter is cleared and the empty
        // text is shown with the action.
        if (pollItems.pollList != null && pollItems.pollList.size != 0) {
            AsyncTask.execute {
                for (pollListItem in pollItems.pollList) {
                    val title: String
                    // An item with participationType "recipient" fills the creator format with the
                    // title alone; any other value fills the nicknamed format with nickName and
                    // then title, so that string must take two arguments in that order.
                    if (pollListItem.participationType == "recipient") {
                        title = String.format(
                            ctx.getString(
                                com.zenrilor.R.string.poll_title_creator
                            ),
                            pollListItem.title
                        )
                    } else {
                        title = String.format(
                            ctx.getString(
                                com.zenrilor.R.string.poll_title_nicknamed
                            ),
                            pollListItem.nickName,
                            pollListItem.title
                        )
                    }

                    com.zenrilor.personality.WebService.getFollowContactDetails(
                        pollListItem,
                        title,
                        object : OptPollingResponseListener {
                            override fun onSuccess(result: String) {}
                            override fun onFailure(error: String) {}
                        })
                }
            }

            view?.run {
                findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.GONE
                findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.GONE
                findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.GONE
            }

        } else {
            this.cleanAdapter()
            view?.run {
                findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.VISIBLE
                findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.empty_state_text)?.text =
                    this@PollDiscussionsListingFragment.resources.getString(R.string.poll_conversation_list_fetch_empty)
                findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.VISIBLE
            }
        }
    }

    private fun cleanAdapter() {
        // The adapter is replaced by one built over a null list. requireContext throws if the
        // fragment is detached, unlike the context check in setAdapter.
        this.mAdapter = PollDiscussionsListingAdapter(
            this@PollDiscussionsListingFragment,
            requireContext(),
            null
        )
        this.mRecyclerView?.adapter = this.mAdapter
        this.mAdapter?.notifyDataSetChanged()
    }

    /**
     * Hides the list and turns the empty-state panel into a loading message, with the action
     * hidden so no second fetch can be started from it meanwhile.
     */
    fun showProgressBar() {
        mProgressBar!!.visibility = View.VISIBLE
        mRecyclerView!!.visibility = View.GONE
        view?.run {
            findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.VISIBLE
            findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.empty_state_text)?.text =
                this@PollDiscussionsListingFragment.resources.getString(R.string.hint_no_polls_discussions_loading)
            findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.GONE
        }
    }

    /**
     * Hides the whole empty-state panel; setAdapter or the failure handler then decide whether to
     * show it again.
     */
    fun hideProgressBar() {
        mProgressBar!!.visibility = View.GONE
        mRecyclerView!!.visibility = View.VISIBLE
        view?.run {
            findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.GONE
            findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.GONE
            findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.GONE
        }
    }

    /**
     * Each call builds a new page through newInstance, so the page gets its label from its
     * arguments.
     */
    override val createFragment: (Label) -> Fragment
        get() = { label -> newInstance(label ?: this.label) }

    override fun onStart() {
        // Registers before super.onStart and unregisters in onStop, so refresh events reach the
        // fragment only while it is started.
        EventBus.getDefault().register(this)
        Log.d(TAG, "Event Bus Registered")
        super.onStart()

    }


    override fun onStop() {
        EventBus.getDefault().unregister(this)
        Log.d(TAG, "Event Bus Unregistered")
        super.onStop()
    }

    /**
     * MAIN delivery keeps the view changes that the fetch makes in showProgressBar on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCalled(refreshNeededEvent: RefreshNeededEvent) {
        this.fetchFollowOnDiscussionsPollList()
    }

}
