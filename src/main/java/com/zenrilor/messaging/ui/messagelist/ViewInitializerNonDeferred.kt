/*
 * Sets up the message list screen's views when the fragment is created. It starts the recycler,
 * registers theme callbacks, styles the scroll-to-bottom button and picks the empty-state message.
 * When search result row ids arrive as arguments, it inflates a results bar with forward, back and
 * close controls. Forward and back step a Position cursor over the sorted row ids, scroll the list
 * to the matching message and shake its row. The fragment and its binding are held through weak
 * references; onDestroyView removes the three LiveViewManager registrations that init made and
 * drops both bindings.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.ContainerSearchResultsBinding
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.messaging.common.CIELChEvaluator
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil
import java.lang.ref.WeakReference

internal class ViewInitializerNonDeferred(
    private val fragment: WeakReference<MessageListFragment>, binding: FragmentMessageListBinding
) {
    /**
     * Rebuilt whenever the CONVERSATION_THEME callback runs, from the conversation color and the
     * current theme color.
     */
    private var mCIELChEvaluator: CIELChEvaluator? = null
    /**
     * Kotlin's lazy caches the first result, so if the fragment is already gone on first access
     * this stays null for the rest of this object's life.
     */
    private val activity by lazy { fragment.get()?.activity }
    private val argManager get() = fragment.get()?.argManager
    private var _containerSearchResultsBinding: ContainerSearchResultsBinding? = null
    /**
     * Throws if read before the stub is inflated or after onDestroyView clears the backing field.
     */
    private val containerSearchResultsBinding get() = _containerSearchResultsBinding!!
    /**
     * Set to null in onDestroyView, so every later binding?.get() in init or in the click handlers
     * yields null and skips its work.
     */
    private var binding: WeakReference<FragmentMessageListBinding>? = WeakReference(binding)

    fun init(bundle: Bundle?) {
        binding?.get()?.apply {
            // The recycler is started before any theming or empty-state work, through the loader
            // owned by the fragment.
            fragment.get()?.messageListLoader?.initRecycler()
            // Each block is registered with this initializer as owner under one preference key;
            // onDestroyView unregisters the same three keys with the same owner.
            LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.THEME, this@ViewInitializerNonDeferred) {
                emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            }
            LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.CONVERSATION_THEME, this@ViewInitializerNonDeferred) {
                // Falls back to 0 when the fragment or its argManager is gone.
                val color = fragment.get()?.argManager?.getColor() ?: 0
                val themeColor = ThemeManager.getThemeColor()
                mCIELChEvaluator = CIELChEvaluator(color, themeColor)
            }
            LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.BACKGROUND, this@ViewInitializerNonDeferred) {
                // The neutral bubble tint is applied only when the disabled-replies view is
                // showing; a hidden view keeps its background untouched.
                if (disabledReplies.visibility == View.VISIBLE) {
                    disabledReplies.background.setColorFilter(
                        ThemeManager.getNeutralBubbleColor(), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            scrollBottomButton.drawable.setColorFilter(
                ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP
            )
            ViewCompat.setBackgroundTintList(
                scrollBottomButton, ColorStateList.valueOf(ThemeManager.getThemeColor())
            )
            scrollBottomButton.alpha = .66f
            // The default-app check wins over the permission check, so a user missing both sees
            // only the default-app prompt.
            if (!Utils.isDefaultSmsApp(activity)) {
                emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                emptyStateText.setText(R.string.mei_default_handler)
                emptyStateAction.setText(R.string.set_default)
                shimmerMessages.stopShimmer()
                shimmerMessages.visibility = View.GONE
                ViewUtil.showViews(emptyStateAction, emptyStateIcon, emptyStateText)
            } else if (fragment.get()?.permissionHelper?.hasPermissionsToReadContacts() != true ||
                fragment.get()?.permissionHelper?.hasPermissionsToReadSMS() != true ||
                fragment.get()?.permissionHelper?.hasPermissionsToReadPhoneState() != true
            ) {
                emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                emptyStateText.setText(R.string.read_sms_permission)
                emptyStateAction.setText(R.string.grant_permissions)
                shimmerMessages.stopShimmer()
                shimmerMessages.visibility = View.GONE
                ViewUtil.showViews(emptyStateText, emptyStateIcon, emptyStateAction)
            } else {
                // With all checks passed, the empty-state views are hidden.
                ViewUtil.hideViews(emptyStateIcon, emptyStateText, emptyStateAction)
            }
            // Only a launch carrying search row ids gets the results bar.
            if (argManager?.getArgRowIds() != null) {
                initSearchResultViewStub()
            }
        }
    }

    private fun initSearchResultViewStub() {
        // The listener is attached before inflate() so the binding is bound and prepared as soon
        // as the stub is replaced. It binds against the fragment's root view, not the inflated
        // view passed in.
        binding?.get()?.containerSearchResultsViewStub?.setOnInflateListener { viewStub, view ->
            _containerSearchResultsBinding = binding?.get()?.root?.let { ContainerSearchResultsBinding.bind(it) }
            prepareSearchResultView()
        }
        binding?.get()?.containerSearchResultsViewStub?.inflate()
    }

    private fun prepareSearchResultView() {
        containerSearchResultsBinding.apply {
            containerSearchResults.visibility = View.VISIBLE
            // Copied into a mutable list and sorted ascending so cursor order follows row id
            // order; for example [42, 7, 19] becomes [7, 19, 42].
            val rowIds = argManager?.getArgRowIds()?.asList()?.toMutableList()
            rowIds?.sort()
            var position: Position? = null
            argManager?.apply {
                // Built only when argManager is present. If the current row id is missing from the
                // list, Position's require throws.
                position = Position(rowIds, getArgRowId())
            }
            searchResultsSummary.text =
                fragment.get()?.requireActivity()?.getString(R.string.text_results_summary)?.let {
                    // Position is zero-based, so the display adds one: current id 19 in [7, 19,
                    // 42] has index 1 and the format receives 2 and 3.
                    String.format(it, position?.position?.plus(1), rowIds?.size)
                }
            // At the last hit the forward arrow is disabled and given the secondary tint.
            if (position?.hasNext() == false) {
                goForwardImage.isEnabled = false
                goForwardImage.drawable.setColorFilter(
                    ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP
                )
            }
            // At the first hit the back arrow starts disabled.
            if (position?.hasPrevious() == false) {
                goPreviousImage.isEnabled = false
                goPreviousImage.drawable.setColorFilter(
                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                )
            }
            goForwardImage.setOnClickListener {
                // next() moves the cursor at click time, while the summary and arrow states are
                // refreshed only inside the delayed block.
                val mRowId = if (position?.hasNext() == true) {
                    position?.next()
                } else {
                    null
                }
                // The forward handler takes its layout manager from the loader, whereas the back
                // handler reads it from the RecyclerView.
                val layoutManager = fragment.get()?.messageListLoader?.manager
                if (mRowId == null) {
                    return@setOnClickListener
                }
                Log.d(MessageListFragmentLegacy.TAG, "mRowId: $mRowId")
                // Maps the row id to an adapter position through the loader's adapter; the result
                // is null when the fragment, loader or adapter is gone.
                val adapterPosition = fragment.get()?.messageListLoader?.adapter?.let { mRowId?.let { it1 ->
                    SmsMmsUtils.getPositionForMessageId(it,
                        it1
                    )
                }
                }
                Log.d(MessageListFragmentLegacy.TAG, "position: $adapterPosition")
                // -1 means the message is not in the adapter, so nothing is scrolled or refreshed.
                if (adapterPosition == -1) {
                    return@setOnClickListener
                }
                // Scrolling waits 600 ms and the shake waits a further 400 ms, so the row has had
                // time to be laid out. findViewHolderForAdapterPosition returns null for a row
                // that is not attached, and the shake is then skipped.
                Handler().postDelayed({
                    // A null position skips the scroll, but the summary and arrows below are still
                    // refreshed.
                    if (adapterPosition != null) {
                        layoutManager?.scrollToPosition(adapterPosition)
                    }
                    Handler().postDelayed({
                        val viewHolder =
                            adapterPosition?.let { it1 -> binding?.get()?.conversation?.findViewHolderForAdapterPosition(it1) } as? BaseMessageListViewHolder
                        if (viewHolder != null) {
                            AnimatorUtils.shakeView(fragment.get()?.getActivity(), viewHolder.itemView)
                        }
                    }, 400)
                    searchResultsSummary.text =
                        fragment.get()?.requireActivity()?.getString(R.string.text_results_summary)?.let {
                            String.format(it, position?.position?.plus(1), rowIds?.size)
                        }
                    // Moving forward can only open a previous hit, so this block disables forward
                    // at the end and re-enables back.
                    if (position?.hasNext() == false) {
                        goForwardImage.isEnabled = false
                        goForwardImage.drawable.setColorFilter(
                            ThemeManager.getTextOnBackgroundSecondary(),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    if (position?.hasPrevious() == true) {
                        goPreviousImage.isEnabled = true
                        goPreviousImage.drawable.setColorFilter(
                            ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }, 600)
            }
            goPreviousImage.setOnClickListener {
                // Mirrors the forward handler: previous() moves the cursor at click time and the
                // view updates follow after the delay.
                val mRowId = if (position?.hasPrevious() == true) {
                    position?.previous()
                } else {
                    null
                }
                // A non-null cast, so it requires the binding to be alive and the RecyclerView to
                // use a LinearLayoutManager.
                val layoutManager: LinearLayoutManager =
                    binding?.get()?.conversation?.layoutManager as LinearLayoutManager
                if (mRowId == null) {
                    return@setOnClickListener
                }
                Log.d(MessageListFragmentLegacy.TAG, "mRowId: $mRowId")
                val adapterPosition = fragment.get()?.messageListLoader?.adapter?.let { mRowId?.let { it1 ->
                    SmsMmsUtils.getPositionForMessageId(it,
                        it1
                    )
                }
                }
                Log.d(MessageListFragmentLegacy.TAG, "position: $adapterPosition")
                if (adapterPosition == -1) {
                    return@setOnClickListener
                }
                Handler().postDelayed({
                    if (adapterPosition != null) {
                        layoutManager.scrollToPosition(adapterPosition)
                    }
                    Handler().postDelayed({
                        val viewHolder = adapterPosition?.let { it1 -> binding?.get()?.conversation?.findViewHolderForAdapterPosition(it1) } as? BaseMessageListViewHolder
                        if (viewHolder != null) {
                            AnimatorUtils.shakeView(fragment.get()?.requireActivity(), viewHolder.itemView)
                        }
                    }, 400)
                    searchResultsSummary.text =
                        fragment.get()?.requireActivity()?.getString(R.string.text_results_summary)?.let {
                            String.format(it, position?.position?.plus(1), rowIds?.size)
                        }
                    // After stepping back, the back arrow is disabled at the first hit and forward
                    // is re-enabled whenever a later hit exists.
                    if (position?.hasPrevious() == false) {
                        goPreviousImage.isEnabled = false
                        goPreviousImage.drawable.setColorFilter(
                            ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    if (position?.hasNext() == true) {
                        goForwardImage.isEnabled = true
                        goForwardImage.drawable.setColorFilter(
                            ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }, 600)
            }
            closeSearch.setOnClickListener {
                closeSearch()
            }
        }
    }

    private fun closeSearch() {
        // Animations are suppressed around finish() so closing search and reopening the
        // conversation shows no transition.
        fragment.get()?.requireActivity()?.overridePendingTransition(0, 0)
        fragment.get()?.requireActivity()?.finish()
        fragment.get()?.requireActivity()?.overridePendingTransition(0, 0)
        val conversation = Conversation()
        // The conversation is rebuilt from the same arguments but launched without search row ids;
        // id, phone numbers and title use !! and throw if argManager is null, while color falls
        // back to 0.
        conversation.id = argManager!!.getConversationId()
        conversation.color = argManager?.getColor() ?: 0
        conversation.phoneNumbers = argManager!!.getPhoneNumbers()
        conversation.title = argManager!!.getTitle()
        (fragment.get()?.requireActivity() as CACompatActivity?)?.let { it ->
            MessageListActivity.launch(it, conversation, -1L, null,
                true, null, true, -1L, "")
        }
    }

    // Tracks the current hit within the sorted search result row ids.
    private class Position(private val rowId: List<Long>?, current: Long) {
        /**
         * Index into rowId, changed only by next() and previous().
         */
        var position: Int = 0
        private set

        init {
            // indexOf returns -1 for an absent id, and a null list gives 0.
            this.position = rowId?.indexOf(current) ?: 0
            // Throws IllegalArgumentException when the starting row id is not in the list.
            require(position != -1) { "Not a valid Row: $current" }
        }

        fun hasNext(): Boolean {
            // With three ids at position 2, 3 < 3 is false, so there is no next; a null list never
            // has one.
            return position + 1 < (rowId?.size ?: 0)
        }

        fun hasPrevious(): Boolean {
            // True for any position above 0.
            return position - 1 >= 0
        }

        /**
         * Wraps past the end back to 0; with three ids, position 2 becomes 3 and then 0. The click
         * handlers call this only after hasNext().
         */
        fun next(): Long {
            position++
            if (position >= (rowId?.size ?: 0)) {
                position = 0
            }
            // Returns 0 when the list is null.
            return rowId?.get(position) ?: 0
        }

        /**
         * Wraps below 0 to the last index; with three ids, position 0 becomes -1 and then 2.
         */
        fun previous(): Long {
            position--
            if (position < 0) {
                position = (rowId?.size ?: 1) - 1
            }
            return rowId?.get(position) ?: 0
        }
    }

    /**
     * Must run when the fragment's view is destroyed so the theme callbacks stop reaching this
     * object and its dead views.
     */
    fun onDestroyView() {
        LiveViewManager.unRegisterView(com.zenrilor.messaging.enums.CAPreference.THEME, this)
        LiveViewManager.unRegisterView(com.zenrilor.messaging.enums.CAPreference.CONVERSATION_THEME, this)
        LiveViewManager.unRegisterView(com.zenrilor.messaging.enums.CAPreference.BACKGROUND, this)
        binding = null
        _containerSearchResultsBinding = null
    }
}
