package com.zenrilor.messaging.ui.views

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView

import com.zenrilor.ThemeManager
import com.zenrilor.messaging.smartcompose.SmartComposeHelper

/**
 * Drives the smart-compose ghost text of a [ComposeViewBase]: swipe gestures (tap / fling /
 * drag), the reveal-chip and tint feedback, and accepting or dismissing the suggestion.
 */
class SmartComposeController(internal val composeView: ComposeViewBase) {

    /** Called when a ghost suggestion is accepted, before the compose view inserts it. */
    private var onAccepted: (() -> Unit)? = null
    /** Called when a ghost suggestion is dismissed by a gesture, before the compose view leaves
     *  ghost presentation. */
    private var onDismissed: (() -> Unit)? = null

    private val touchSlop: Int = ViewConfiguration.get(composeView.context).scaledTouchSlop

    private val argb = ArgbEvaluator()

    /** Wires the ghost gestures and tints the reveal chips. */
    fun attach() {
        // The thread's suggestion cache learns of each accept and dismiss.
        onAccepted = { composeView.mConversation?.let { SmartComposeHelper.consumeSuggestion(composeView.context, it.id, composeView.ghostSuggestion ?: "") } }
        onDismissed = { composeView.mConversation?.let { SmartComposeHelper.markDismissed(composeView.context, it.id) } }
        wireGhostGestures()
        composeView.smartComposeSwipeDismissReveal?.setColorFilter(ThemeManager.getGhostDangerColor())
        composeView.smartComposeSwipeAcceptReveal?.setColorFilter(ThemeManager.getColor())
    }

    /** True for RTL layouts — flips the swipe→direction mapping so the swipe always
     *  matches the reading direction. */
    internal val rtl: Boolean
        get() = composeView.layoutDirection == View.LAYOUT_DIRECTION_RTL

    private fun popChip(chip: ImageView?) {
        chip?.let { v ->
            v.alpha = 1f
            v.scaleX = 1f
            v.scaleY = 1f
            v.animate().scaleX(1.35f).scaleY(1.35f).setDuration(90)
                .withEndAction {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
                }
                .start()
        }
    }

    /** Accept on the swipe gestures: short tiny pop on the chip, then accept. */
    internal fun commitAccept(chipToPop: ImageView?) {
        popChip(chipToPop)
        // The 180 ms delay equals the two 90 ms pop phases, so the chip finishes popping before
        // the suggestion is accepted.
        composeView.postDelayed({ accept() }, 180)
    }

    /** Dismiss on the swipe gestures: short tiny pop on the chip, then dismiss. */
    internal fun commitDismiss(chipToPop: ImageView?) {
        popChip(chipToPop)
        // The delay matches the full pop animation, so the dismiss runs after the chip settles.
        composeView.postDelayed({ dismiss() }, 180)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun wireGhostGestures() {
        val ghost = composeView.smartComposeGhost ?: return
        // Manual drag tracking plus fling detection; either can commit an accept or a dismiss.
        var downX = 0f
        var scrolling = false
        var actionTaken = false
        val detector = GestureDetector(composeView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean = true
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (scrolling) return true
                // A tap on the accept chip accepts; anywhere else falls back to a plain click.
                if (isOnAcceptChip(ghost, e)) accept() else ghost.performClick()
                return true
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (e1 == null) return false
                val dx = e2.x - e1.x
                // A fling must cover at least 60 px and reach 200 px/s; shorter or slower ones are
                // left to the drag logic on ACTION_UP.
                if (Math.abs(dx) < 60f || Math.abs(vx) < 200f) return false
                val semantic = if (rtl) -dx else dx // right=accept, left=dismiss
                // Setting this flag makes later MOVE and UP events skip the drag handling, so one
                // gesture commits only once.
                actionTaken = true
                if (semantic > 0) commitAccept(composeView.smartComposeSwipeAcceptReveal)
                else commitDismiss(composeView.smartComposeSwipeDismissReveal)
                return true
            }
        })
        // The detector sees every event first, so a fling can commit before ACTION_UP runs the
        // threshold check.
        ghost.setOnTouchListener { v, event ->
            detector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; scrolling = false; actionTaken = false
                    // This stops a scrolling parent from taking over the horizontal drag while the
                    // finger is down.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    // A commit already started; ignore further movement.
                    if (actionTaken) return@setOnTouchListener true
                    val dx = event.rawX - downX
                    // Once scrolling starts it stays on until the next ACTION_DOWN, even if the
                    // finger returns inside the slop.
                    if (!scrolling && Math.abs(dx) > touchSlop) scrolling = true
                    if (scrolling) renderGhostSwipeProgress(dx)
                }
                MotionEvent.ACTION_UP -> {
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    if (scrolling && !actionTaken) {
                        // Commit when the drag passed 30% of the ghost width, otherwise spring back.
                        val dx = event.rawX - downX
                        val semantic = if (rtl) -dx else dx
                        // For example, on a 400 px wide ghost, a drag of 120 px or more commits.
                        val commitPx = ghost.width * 0.3f
                        when {
                            semantic >= commitPx -> commitAccept(composeView.smartComposeSwipeAcceptReveal)
                            -semantic >= commitPx -> commitDismiss(composeView.smartComposeSwipeDismissReveal)
                            else -> springBackGhost()
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    // Only spring back when a drag was in progress and nothing was committed.
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    if (scrolling && !actionTaken) springBackGhost()
                }
            }
            // Every event is consumed, so the ghost's own click handling runs only through
            // performClick in onSingleTapUp.
            true
        }
    }

    /** True when a tap on the ghost lands on the accept chip. */
    internal fun isOnAcceptChip(ghost: TextView, e: MotionEvent): Boolean {
        val chip = composeView.ghostAcceptChipSpan ?: return false
        return chip.isHit(
            e.x - ghost.totalPaddingLeft + ghost.scrollX,
            e.y - ghost.totalPaddingTop + ghost.scrollY
        )
    }

    /** Directly move the ghost text + reveal overlays toward an accept (positive dx) or dismiss (negative dx).
     *  dx is in raw screen coordinates; semantics flip for RTL so right-swipe is always "accept". */
    private fun renderGhostSwipeProgress(dx: Float) {
        val ghost = composeView.smartComposeGhost ?: return
        // The floor of 1 avoids dividing by zero while the ghost is not yet laid out and its width
        // is 0.
        val commitScreen = (ghost.width * 0.3f).coerceAtLeast(1f)
        val sem = if (rtl) -dx else dx
        // Example: with a 300 px ghost, commitScreen is 90, so a 45 px drag gives pos 0.5 and neg
        // 0.
        val pos = (sem / commitScreen).coerceIn(0f, 1f)
        val neg = (-sem / commitScreen).coerceIn(0f, 1f)
        // The text moves at 40% of the finger's travel; the raw dx is used, so it follows the
        // finger in both layout directions.
        ghost.translationX = dx * 0.4f
        composeView.smartComposeSwipeAcceptReveal?.let {
            it.alpha = pos
            // The chip scales from 0.55 at rest to 1.0 at the commit point, matching the rest
            // values in springBackGhost and hideHint.
            it.scaleX = 0.55f + pos * 0.45f
            it.scaleY = 0.55f + pos * 0.45f
        }
        composeView.smartComposeSwipeDismissReveal?.let {
            it.alpha = neg
            it.scaleX = 0.55f + neg * 0.45f
            it.scaleY = 0.55f + neg * 0.45f
        }
        tintGhostByProgress(pos, neg)
    }

    private fun springBackGhost() {
        val ghost = composeView.smartComposeGhost ?: return
        ghost.animate().translationX(0f).setDuration(160).start()
        composeView.smartComposeSwipeAcceptReveal?.animate()?.alpha(0f)?.scaleX(0.55f)?.scaleY(0.55f)?.setDuration(160)?.start()
        composeView.smartComposeSwipeDismissReveal?.animate()?.alpha(0f)?.scaleX(0.55f)?.scaleY(0.55f)?.setDuration(160)?.start()
        resetGhostTint()
    }

    /** Blends the ghost text toward the edit text color as the swipe goes toward accept. */
    private fun tintGhostByProgress(pos: Float, neg: Float) {
        val ghost = composeView.smartComposeGhost ?: return
        if (pos > 0f) {
            val subtle = ThemeManager.getTextOnBackgroundSecondary()
            val accent = composeView.messageEditText?.currentTextColor ?: subtle
            // At pos 0 the color is the secondary text color, and at pos 1 it is the edit text's
            // current color.
            ghost.setTextColor(argb.evaluate(pos, subtle, accent) as Int)
        }
        // Dismiss: gently fade the ghost.
        ghost.alpha = if (neg > 0f) 1f - neg * 0.65f else 1f
    }

    private fun resetGhostTint() {
        composeView.smartComposeGhost?.let {
            it.alpha = 1f
            it.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        }
    }

    /**
     * Only the reveal chips are reset here; the ghost's translation and tint are left unchanged.
     */
    fun hideHint() {
        // Final reset to collapsed state.
        composeView.smartComposeSwipeAcceptReveal?.let {
            it.alpha = 0f
            it.scaleX = 0.55f
            it.scaleY = 0.55f
        }
        composeView.smartComposeSwipeDismissReveal?.let {
            it.alpha = 0f
            it.scaleX = 0.55f
            it.scaleY = 0.55f
        }
    }

    internal fun accept() {
        hideHint()
        // The callback runs before acceptGhostSuggestion, so it sees the state from before the
        // insert.
        onAccepted?.invoke()
        composeView.acceptGhostSuggestion()
    }

    private fun dismiss() {
        hideHint()
        onDismissed?.invoke()
        composeView.exitGhostPresentation()
    }

    companion object {}
}
