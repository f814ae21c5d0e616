/*
 * Shows a card of predicted replies that the user can page through, use, regenerate or dismiss.
 * bind splits the message's data into choices and resets to the first one. A horizontal swipe on
 * the text or a tap on a dot changes currentIndex, and every change re-renders both the visible
 * choice and the dot row. The buttons call back into the fragment, which is held weakly, passing
 * the current choice, requesting a new prediction or dismissing the card; nothing happens once the
 * fragment is gone.
 */
package com.zenrilor.messaging.ui.messagelist

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.zenrilor.R
import com.zenrilor.databinding.MessageSmartReplyBinding
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.base.BaseViewHolder
import com.zenrilor.messaging.utils.LinkifyUtils

import dagger.hilt.android.internal.managers.FragmentComponentManager

import java.lang.ref.WeakReference

import kotlin.math.abs

import org.apache.commons.lang3.StringEscapeUtils

class SmartReplyMessageListViewHolder(
    private val binding: MessageSmartReplyBinding,
    fragment: MessageListFragment?,
    adapterWeakReference: MessageListAdapter
) : BaseViewHolder<Message>(
    WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity),
    binding.root
) {
    private val fragmentWeakReference = WeakReference(fragment)

    /**
     * Whenever choices is non-empty, currentIndex stays within choices.indices: bind resets it to
     * 0, paging wraps, and each dot only sets its own index.
     */
    private var choices: List<String> = emptyList()
    private var currentIndex = 0

    init {
        val root = binding.root;

        // log the manual dismissal and clear the predicted reply
        binding.smartReplyClose.setOnClickListener {
            // The analytics event is logged with surface "manual" before the fragment is asked to
            // clear the reply, so it is logged even if the fragment is gone.
            val params = Bundle()
            params.putString("surface", "manual")
            AiAnalytics.log(context, "smart_compose_dismissed", params);
            fragmentWeakReference.get()?.cleanPredictedReply()
        }

        binding.smartReplyUse.setOnClickListener {
            // getOrNull makes this do nothing when there are no choices.
            choices.getOrNull(currentIndex)?.let {
                fragmentWeakReference.get()?.useDraftReply(it)
            }
        }

        binding.smartReplyRegenerate.setOnClickListener {
            fragmentWeakReference.get()?.getPrediction(false)
        }

        val gestureDetector = GestureDetector(root.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Without a start event there is no distance to measure.
                if (e1 == null) {
                    return false
                }

                val deltaX = e2.x - e1.x
                // Under 60 px of horizontal travel or under 200 px/s horizontal speed, the fling
                // is ignored, so taps and small drags don't change the page.
                if (abs(deltaX) < 60f || abs(velocityX) < 200f) {
                    return false
                }

                // A leftward swipe (negative delta) goes to the next choice, and a rightward swipe
                // goes to the previous one.
                if (deltaX < 0f) {
                    showNext()
                } else {
                    showPrevious()
                }
                return true
            }
        })

        binding.smartReplyText.setOnTouchListener { view, event ->
            when (event.action) {
                // While a finger is down, the parent is asked not to intercept, so the list
                // doesn't take the horizontal swipe; the request is lifted on up or cancel.
                MotionEvent.ACTION_DOWN -> view.parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> view.parent.requestDisallowInterceptTouchEvent(false)
            }

            // The touch counts as consumed only when the gesture detector reports that it handled
            // it.
            gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * Read from the root view on every access.
     */
    private val context get() = binding.root.context

    fun bind(message: Message) {
        mData = message
        // Null data gives no choices. Data that lacks the delimiter gives a single choice, so no
        // dots are drawn.
        choices = message.data
            ?.split("\\[choices]")
            ?: emptyList()

        currentIndex = 0
        renderDots()
        renderCurrentChoice()
    }

    private fun showNext() {
        if (choices.isEmpty()) {
            return
        }

        // Wraps around: with 3 choices, index 2 goes to 0.
        currentIndex = (currentIndex + 1) % choices.size
        renderCurrentChoice()
        renderDots()
    }

    private fun showPrevious() {
        if (choices.isEmpty()) {
            return
        }

        // Adding the size before the modulo keeps the result non-negative: with 3 choices, index 0
        // goes to (0 - 1 + 3) % 3 = 2.
        currentIndex = (currentIndex - 1 + choices.size) % choices.size
        renderCurrentChoice()
        renderDots()
    }

    private fun renderCurrentChoice() {
        val choice = choices.getOrNull(currentIndex).orEmpty()
        // Java escape sequences in the choice are decoded before display, and an index out of
        // range shows empty text.
        binding.smartReplyText.text = StringEscapeUtils.unescapeJava(choice)
        binding.smartReplyText.setTextColor(
            ContextCompat.getColor(context, R.color.theme_light_text_primary)
        )
        // Links are detected on the text just set, so this call must follow the text assignment.
        LinkifyUtils.addLinks(binding.smartReplyText)
    }

    private fun renderDots() {
        // Dots are rebuilt from scratch on every call, and with zero or one choice the row stays
        // empty.
        binding.smartReplyDots.removeAllViews()

        if (choices.size <= 1) {
            return
        }

        val dotSize = context.resources.getDimensionPixelSize(R.dimen.draft_card_dot_size)
        val dotMargin = context.resources.getDimensionPixelSize(R.dimen.draft_card_dot_margin)

        // One dot is drawn per choice, with the active drawable at currentIndex; tapping a dot
        // jumps straight to its choice.
        choices.indices.forEach { index ->
            val dot = View(context).apply {
                setBackgroundResource(
                    if (index == currentIndex) {
                        R.drawable.dot_draft_active
                    } else {
                        R.drawable.dot_draft_inactive
                    }
                )
                layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                    marginStart = dotMargin
                    marginEnd = dotMargin
                }
                setOnClickListener {
                    currentIndex = index
                    renderCurrentChoice()
                    renderDots()
                }
            }

            binding.smartReplyDots.addView(dot)
        }
    }
}
