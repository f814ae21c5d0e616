/*
 * Runs a compose bar in which a placeholder EditText stands in for the real MAEmojiEditText, which
 * sits in a bottom sheet whose peek height follows its line count. setupBottomSheet attaches
 * focus, click, back-button, text-change and layout listeners that call showRealInputBox or
 * hideRealInputBox. Those functions, and the sheet's state callback, use adjustInputBox and
 * getPeekHeight to compute a height. That height becomes the sheet's peek height and the bottom
 * margin of the message list and wrapper, set through resizeMessagesContainer. The file-level
 * lineCount is shared by every text listener, and each setup call resets it.
 */
package com.zenrilor.messaging.ui.views

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.addTextChangedListener
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zenrilor.R
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.utils.ViewUtil

/**
 * Last line count seen by the text-change listeners; a later setupBottomSheet call overwrites the
 * value that an earlier call's listener compares against.
 */
var lineCount = 0

/**
 * Each visibility change requests a layout pass, so the group is measured again; it always ends
 * VISIBLE, even if it was GONE before the call.
 */
fun ViewGroup.refreshView(){
    this.visibility = View.GONE
    this.visibility = View.VISIBLE
}

/**
 * Returns false only when the placeholder exists and is VISIBLE; a null, INVISIBLE or GONE
 * placeholder returns true, and callers treat true as the real input box being shown.
 */
fun isFakeTextClicked(editTextFake: EditText?): Boolean{
    if(editTextFake != null && editTextFake.visibility == View.VISIBLE)
        return false
    else
        return true
}

/**
 * Adds a state callback to the sheet that only reacts to EXPANDED and COLLAPSED; dragging,
 * settling and other states are ignored. If the image, advanced or attachment panel is visible,
 * expanding snaps straight back to collapsed. Each call adds another callback, so calling it twice
 * on one sheet runs adjustInputBox twice per state change.
 */
fun createBottomSheetBehavior(
    sheetLayout: ConstraintLayout,
    imageLayout: RecyclerView?,
    advancedLayout: ConstraintLayout?,
    attatchmentLayout: GridLayout?,
    editText: MAEmojiEditText?,
    wrapperLayout: ConstraintLayout?,
): BottomSheetBehavior<*> {
    val sheetBehavior = BottomSheetBehavior.from(sheetLayout)
    sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(view: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    // If image/advanced/attachment layout is visible, force collapse instead of expand
                    if ((imageLayout?.visibility == View.VISIBLE) ||
                        (advancedLayout?.visibility == View.VISIBLE) ||
                        (attatchmentLayout?.visibility == View.VISIBLE)
                    ) {
                        // Setting the state fires this callback again with COLLAPSED, so
                        // adjustInputBox still runs, with the collapsed line limit.
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        // Normal expansion behavior - change min/max lines
                        adjustInputBox(
                            sheetLayout.context,
                            editText,
                            sheetBehavior,
                            wrapperLayout
                        )
                    }
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    // Apply the collapsed line limit
                    adjustInputBox(
                        sheetLayout.context,
                        editText,
                        sheetBehavior,
                        wrapperLayout
                    )
                }
            }
        }

        override fun onSlide(view: View, slideOffset: Float) {
            // No action needed on slide
        }
    })
    return sheetBehavior
}
/**
 * Overload without the advanced panel: upperInputLayout must be non-null, because the sheet is
 * built with a `!!` on it, and the behavior returned is never null.
 */
fun setupBottomSheet(
    mComposeView: ComposeViewBase?,
    pLayout: ConstraintLayout?,
    editText: MAEmojiEditText?,
    editTextFake: EditText?,
    dragBar: View?,
    upperInputLayout: ConstraintLayout?,
    imageLayout: RecyclerView?,
    attatchmentLayout: GridLayout?,
    wrapperLayout: ConstraintLayout?,
    microphoneRecorderView : View?,
    sendButtonView : View?,
): BottomSheetBehavior<*>{

    // Resets the placeholder's scroll so its first line shows.
    editTextFake?.scrollTo(0, 0)
    // The argument is nullable, so this call resolves to the five-parameter
    // createBottomSheetBehavior.
    val bottomSheetBehavior = createBottomSheetBehavior(
        upperInputLayout,
        imageLayout,
        attatchmentLayout,
        editText,
        wrapperLayout
    )

    // Losing focus always calls hideRealInputBox, which only switches back to the placeholder when
    // the text is empty.
    editText?.setOnFocusChangeListener { _, hasFocus ->
        if(!hasFocus){
            hideRealInputBox(
                mComposeView,
                pLayout,
                editText,
                editTextFake,
                upperInputLayout,
                bottomSheetBehavior,
                wrapperLayout,
                microphoneRecorderView,
                sendButtonView
            )
        }
    }

    // A tap only opens the real box while the placeholder is visible; otherwise the real box is
    // already showing.
    editTextFake?.setOnClickListener {
        if(!isFakeTextClicked(editTextFake)){
            showRealInputBox(
                mComposeView,
                pLayout,
                editText,
                editTextFake,
                dragBar,
                upperInputLayout,
                bottomSheetBehavior,
                wrapperLayout,
                microphoneRecorderView,
                sendButtonView
            )
        }
    }

    // Back clears focus only when the real box is showing, which reaches hideRealInputBox through
    // the focus listener; the callback always returns false.
    editText?.backButtonCallback = object: CodeBlockCallback{
        override fun callback(): Boolean {
            if(editTextFake != null){
                if(isFakeTextClicked(editTextFake)) {
                    editText?.clearFocus()
                }
            }
            return false
        }
    }

    // The cast throws ClassCastException if the held context is some other non-null type; a null
    // compose view or context gives null.
    val mContext = mComposeView?.mContext?.get() as CACompatActivity?
    // Setup visibility listeners for all views
    setupVisibilityListeners(
        mContext,
        pLayout,
        editText,
        editTextFake,
        dragBar,
        upperInputLayout,
        bottomSheetBehavior,
        imageLayout,
        attatchmentLayout,
        wrapperLayout
    )

    // Seeds the shared counter with 1 when there is no edit text, while the other overload uses 0.
    lineCount = editText?.lineCount ?:  1

    // Acts only when wrapping changes the line count, for example from 1 to 2 while typing. If the
    // real box is showing, the sheet is collapsed and the text is not empty, it reruns
    // showRealInputBox without the keyboard so the peek height and margins follow the new line
    // count.
    editText?.addTextChangedListener(afterTextChanged = {
        if(editText.lineCount != lineCount){
            lineCount = editText.lineCount
            if(editTextFake != null){
                if(isFakeTextClicked(editTextFake) && bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    if(!editText.text.isNullOrEmpty()){
                        showRealInputBox(
                            mComposeView,
                            pLayout,
                            editText,
                            editTextFake,
                            dragBar,
                            upperInputLayout,
                            bottomSheetBehavior,
                            wrapperLayout,
                            microphoneRecorderView,
                            sendButtonView,
                            showKeyboard = false
                        )
                    }
                }
            }
        }
    })

    // Posted so it runs after the edit text has been laid out and lineCount is valid; text present
    // at setup reopens the real box without raising the keyboard.
    editText?.post {
        if (!editText.text.isNullOrEmpty()) {
            showRealInputBox(
                mComposeView,
                pLayout,
                editText,
                editTextFake,
                dragBar,
                upperInputLayout,
                bottomSheetBehavior,
                wrapperLayout,
                microphoneRecorderView,
                sendButtonView,
                showKeyboard = false
            )
        }
    }

    return bottomSheetBehavior
}

/**
 * Overload that includes the advanced panel and accepts a null upperInputLayout; then no sheet
 * behavior is made and null is returned, so every later step must handle a null behavior.
 */
fun setupBottomSheet(
    mComposeView: ComposeViewBase?,
    pLayout: ConstraintLayout?,
    editText: MAEmojiEditText?,
    editTextFake: EditText?,
    dragBar: View?,
    upperInputLayout: ConstraintLayout?,
    imageLayout: RecyclerView?,
    advancedLayout: ConstraintLayout?,
    attatchmentLayout: GridLayout?,
    wrapperLayout: ConstraintLayout?,
    microphoneRecorderView : View?,
    sendButtonView : View?,
): BottomSheetBehavior<*>?{

    editTextFake?.scrollTo(0, 0)
    val bottomSheetBehavior = if (upperInputLayout != null) {
        createBottomSheetBehavior(
            upperInputLayout,
            imageLayout,
            advancedLayout,
            attatchmentLayout,
            editText,
            wrapperLayout
        )
    } else {
        null
    }

    // Same focus rule as the other overload, with debug logging; hideRealInputBox gets a possibly
    // null behavior here.
    editText?.setOnFocusChangeListener { _, hasFocus ->
        Log.d(ComposeViewBase.TAG, "editText FocusChange")
        if(!hasFocus){
            Log.d(ComposeViewBase.TAG, "editText Doesn't have focus")
            hideRealInputBox(
                mComposeView,
                pLayout,
                editText,
                editTextFake,
                upperInputLayout,
                bottomSheetBehavior,
                wrapperLayout,
                microphoneRecorderView,
                sendButtonView
            )
        }
    }

    editTextFake?.setOnClickListener {
        if(!isFakeTextClicked(editTextFake)){
            Log.d(ComposeViewBase.TAG, "isFakeText Not Clicked")
            showRealInputBox(
                mComposeView,
                pLayout,
                editText,
                editTextFake,
                dragBar,
                upperInputLayout,
                bottomSheetBehavior,
                wrapperLayout,
                microphoneRecorderView,
                sendButtonView
            )
        }
    }

    // A null placeholder counts as clicked, so back then always clears focus.
    editText?.backButtonCallback = object: CodeBlockCallback{
        override fun callback(): Boolean {
            if(isFakeTextClicked(editTextFake)) {
                editText?.clearFocus()
            }
            return false
        }
    }

    val mContext = mComposeView?.mContext?.get() as CACompatActivity?
    // Setup visibility listeners for all views
    setupVisibilityListeners(
        mContext,
        pLayout,
        editText,
        editTextFake,
        dragBar,
        upperInputLayout,
        bottomSheetBehavior,
        imageLayout,
        advancedLayout,
        attatchmentLayout,
        wrapperLayout
    )

    // Seeds the shared counter with 0 when there is no edit text.
    lineCount = editText?.lineCount ?:  0

    editText?.addTextChangedListener(afterTextChanged = {
        if(editText.lineCount != lineCount){
            lineCount = editText.lineCount
            if(isFakeTextClicked(editTextFake)) {
                // Without a sheet behavior, line-count changes never reopen the real box.
                if(bottomSheetBehavior != null && bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    if(!editText.text.isNullOrEmpty()){
                        showRealInputBox(
                            mComposeView,
                            pLayout,
                            editText,
                            editTextFake,
                            dragBar,
                            upperInputLayout,
                            bottomSheetBehavior,
                            wrapperLayout,
                            microphoneRecorderView,
                            sendButtonView,
                            showKeyboard = false
                        )
                    }
                }
            }
        }
    })


    // Same posted restore as the other overload, so text present at setup opens the real box after
    // layout without the keyboard.
    editText?.post {
        if (!editText.text.isNullOrEmpty()) {
            showRealInputBox(
                mComposeView,
                pLayout,
                editText,
                editTextFake,
                dragBar,
                upperInputLayout,
                bottomSheetBehavior,
                wrapperLayout,
                microphoneRecorderView,
                sendButtonView,
                showKeyboard = false
            )
        }
    }

    return bottomSheetBehavior
}

/**
 * Five-parameter variant whose expand rule checks only the image and attachment panels; a null
 * sheetLayout throws NullPointerException at the `!!`.
 */
fun createBottomSheetBehavior(
    sheetLayout: ConstraintLayout?,
    imageLayout: RecyclerView?,
    attatchmentLayout: GridLayout?,
    editText: MAEmojiEditText?,
    wrapperLayout: ConstraintLayout?
): BottomSheetBehavior<*> {
    // BottomSheetBehavior.from throws IllegalArgumentException if the layout's parent params carry
    // no BottomSheetBehavior.
    val sheetBehavior = BottomSheetBehavior.from(sheetLayout!!)
    sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(view: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    // If image/attachment layout is visible, force collapse instead of expand
                    if ((imageLayout?.visibility == View.VISIBLE) ||
                        (attatchmentLayout?.visibility == View.VISIBLE)
                    ) {
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        // Normal expansion behavior - change min/max lines
                        adjustInputBox(
                            sheetLayout.context,
                            editText,
                            sheetBehavior,
                            wrapperLayout
                        )
                    }
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    // Apply the collapsed line limit
                    adjustInputBox(
                        sheetLayout.context,
                        editText,
                        sheetBehavior,
                        wrapperLayout
                    )
                }
            }
        }

        override fun onSlide(view: View, slideOffset: Float) {
            // No action needed on slide
        }
    })
    return sheetBehavior
}

/**
 * The concrete activity type picks the views to move: MessageListActivity moves both the
 * suggestions strip and the conversation list, CreateMessageActivity moves its message list, and
 * any other or null context changes nothing. A null margin leaves the margins unchanged. The
 * layout params are changed in place, so they take effect at the next layout pass.
 */
fun resizeMessagesContainer(mContext: Context?, newBottomMargin: Int?){
    if(mContext is MessageListActivity) {
        val messageContainerSuggestions = mContext.findViewById<LinearLayout>(R.id.scrollBottom)
        val suggestionsLayoutParams =
            messageContainerSuggestions.layoutParams as ViewGroup.MarginLayoutParams
        val conversationContainer = mContext.findViewById<RecyclerView>(R.id.conversation)
        val conversationContainerLayoutParams =
            conversationContainer.layoutParams as ViewGroup.MarginLayoutParams
        if (newBottomMargin != null) {
            suggestionsLayoutParams.bottomMargin = newBottomMargin
        }
        if (newBottomMargin != null) {
            conversationContainerLayoutParams.bottomMargin = newBottomMargin
        }
    }else if(mContext is CreateMessageActivity){
        val messageContainer = mContext.findViewById<RecyclerView>(R.id.messageRecyclerView)
        val containerLayoutParams =
            messageContainer.layoutParams as ViewGroup.MarginLayoutParams
        if (newBottomMargin != null) {
            containerLayoutParams.bottomMargin = newBottomMargin
        }
    }

}

/**
 * Registers a global-layout listener on the wrapper. After every layout pass it forces the sheet
 * collapsed while the image, advanced or attachment panel is visible. Each call adds one more
 * listener, and none is removed here.
 */
fun setupVisibilityListeners(
    mContext: Activity?,
    pLayout: ConstraintLayout?,
    editText: MAEmojiEditText?,
    editTextFake: EditText?,
    dragBar: View?,
    upperInputLayout: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?,
    imageLayout: RecyclerView?,
    advancedLayout: ConstraintLayout?,
    attatchmentLayout: GridLayout?,
    wrapperLayout: ConstraintLayout?
) {
    // Registration is posted to the wrapper's message queue, so it happens on a later turn of the
    // main loop rather than during setup.
    wrapperLayout?.post {
        wrapperLayout.viewTreeObserver.addOnGlobalLayoutListener {
            if ((imageLayout?.visibility == View.VISIBLE) ||
                (advancedLayout?.visibility == View.VISIBLE) ||
                (attatchmentLayout?.visibility == View.VISIBLE)
            ) {
                // If any layout becomes visible, force collapsed state
                sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }
}

/**
 * Same as the overload above, but only the image and attachment panels force collapse.
 */
fun setupVisibilityListeners(
    mContext: Activity?,
    pLayout: ConstraintLayout?,
    editText: MAEmojiEditText?,
    editTextFake: EditText?,
    dragBar: View?,
    upperInputLayout: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?,
    imageLayout: RecyclerView?,
    attatchmentLayout: GridLayout?,
    wrapperLayout: ConstraintLayout?
) {
    wrapperLayout?.post {
        wrapperLayout.viewTreeObserver.addOnGlobalLayoutListener {
            if ((imageLayout?.visibility == View.VISIBLE) ||
                (attatchmentLayout?.visibility == View.VISIBLE)
            ) {
                // If any layout becomes visible, force collapsed state
                sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }
}

/**
 * Recomputes the input box for the sheet's current state: max lines, bottom padding, peek height,
 * and then either the strip refresh or the message-list and wrapper margins. Every change is
 * skipped while the ghost view is visible.
 */
fun adjustInputBox(
    mContext: Context?,
    editText: MAEmojiEditText?,
    sheetBehavior: BottomSheetBehavior<*>?,
    wrapperLayout: ConstraintLayout?
) {
    // Walks up the parents to the nearest ComposeViewBase; the sequence ends at the first null
    // parent, so a detached edit text finds none.
    val composeView = generateSequence(editText?.parent) { it.parent }
        .filterIsInstance<ComposeViewBase>().firstOrNull()
    if (composeView != null && composeView.isGhostVisible) return

    // Without a context the density falls back to 1, so the dp values below are used as raw
    // pixels.
    val density = mContext?.resources?.displayMetrics?.density ?: 1f
    // Single vs multi-line: set maxLines based on collapsed state.
    if (sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
        // Collapsed keeps the resource line limit (1 without a context); any other state lifts the
        // limit.
        editText?.maxLines = mContext?.resources?.getInteger(R.integer.input_bar_max_lines_collapsed) ?: 1
    } else {
        editText?.maxLines = Integer.MAX_VALUE
    }

    // Bottom padding: dp-based so it scales with density; smaller when collapsed.
    val newHeight = editText?.let { getPeekHeight(mContext, it, sheetBehavior) }
    // Extra height from the compose view is added to the peek height; it is 0 when no compose view
    // is found.
    val extra = composeView?.meiSheetExtraHeight() ?: 0
    val updatedHeight = newHeight?.plus(extra)

    // Worked example at density 2.0: collapsed gives 8px; expanded with input_bar_height of 112px
    // gives 16 + 112 = 128px.
    val desiredPaddingPx = if (sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
        (4 * density).toInt()
    } else {
        val bottomBarPx = (mContext?.resources
            ?.getDimensionPixelSize(R.dimen.input_bar_height) ?: 0)
        (8 * density).toInt() + bottomBarPx
    }
    // Padding is only reset when it differs from the computed value.
    if (editText != null && editText.paddingBottom != desiredPaddingPx) {
        editText.setPadding(
            editText.paddingLeft,
            editText.paddingTop,
            editText.paddingRight,
            desiredPaddingPx
        )
    }

    if (updatedHeight != null) {
        // Animates the sheet to the new peek height; a null height, from a missing context, leaves
        // the sheet as it is.
        sheetBehavior?.setPeekHeight(updatedHeight, true)
    }

    // Mei mode: refresh the Mei strip layout instead of adjusting the
    // message list margins.
    if (composeView != null && composeView.isMeiMode()) {
        composeView.refreshMeiStripLayout()
        // Returning here also leaves the wrapper's bottom margin untouched.
        return
    }

    // The message list gets the same value as the peek height as its bottom margin, so its end
    // sits above the sheet.
    if (updatedHeight != null) {
        resizeMessagesContainer(
            mContext,
            updatedHeight,
        )
    }
    updatedHeight?.let { newPeekHeight ->
        if (wrapperLayout != null) {
            (wrapperLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = newPeekHeight
        }
    }
}

/**
 * Switches back to the placeholder only when the real text is empty and the parts list exists and
 * is empty. Non-empty text, a null parts list or a visible ghost view keeps the real box on
 * screen.
 */
fun hideRealInputBox(
    mComposeView: ComposeViewBase?,
    pLayout: ConstraintLayout?,
    editText: MAEmojiEditText?,
    editTextFake: EditText?,
    upperInputLayout: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?,
    wrapperLayout: ConstraintLayout?,
    microphoneRecorderView: View?,
    sendButtonView: View?,
) {
    Log.d(ComposeViewBase.TAG, "hideRealInputBox")
    // Ghost mode: leave the input bar as it is.
    if (mComposeView?.isGhostVisible == true) return
    // A null text or any typed character returns without changes.
    if (editText?.text != null && editText.text?.length == 0) {
        // Only switch back to the fake bar when the text is empty and no
        // parts are attached.
        if (mComposeView != null && mComposeView.partsList?.isEmpty() == true) {
            upperInputLayout?.let { ViewUtil.fadeOut(it, 150) }

            // Copies the real box's empty text into the placeholder before it fades in.
            editTextFake?.let { it.setText(editText.text) }
            editTextFake?.let { ViewUtil.fadeIn(it, 150) }

            // Show the mic when there is no text and nothing attached,
            // otherwise the send button.
            val isEmpty = mComposeView.messageEditText?.text.toString().isEmpty() &&
                mComposeView.messageEditTextFake?.text.toString().isEmpty()
            val hasParts = mComposeView.partsList?.isNotEmpty() == true
            if (isEmpty && !hasParts) {
                mComposeView.showMicrophone(true)
            } else {
                mComposeView.showSendButton(true)
            }

            pLayout?.refreshView()

            // Reset the message list and wrapper margins back to normal.
            val mContext = mComposeView.mContext.get() as CACompatActivity?
            mContext?.resources?.let {
                // Restores the message-list margin to the plain input bar height, undoing the
                // peek-height margin that showRealInputBox set.
                resizeMessagesContainer(mContext, it.getDimensionPixelSize(R.dimen.input_bar_height))
            }
            mContext?.resources?.let {
                // The cast throws if wrapperLayout is null, so this path needs a wrapper whenever
                // resources are available.
                val newNormalBottomMargin = it.getDimensionPixelSize(R.dimen.input_bar_height)
                (wrapperLayout?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = newNormalBottomMargin
            }

            // Hide the more-options panel if it is shown.
            mComposeView.hideMoreOptionsIfShown()
        }
    }
}

/**
 * Shows the real box. It sets the line limit for the sheet state, fades the real box in and the
 * placeholder out, and picks mic or send. It then applies the peek height to the sheet and to the
 * list and wrapper margins, or refreshes the strip in Mei mode, and can raise the keyboard. It
 * runs even with a null editText; getPeekHeight then returns the base height.
 */
fun showRealInputBox(
    mComposeView: ComposeViewBase?,
    pLayout: ConstraintLayout?,
    editText: MAEmojiEditText?,
    editTextFake: EditText?,
    dragBar: View?,
    upperInputLayout: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?,
    wrapperLayout: ConstraintLayout?,
    microphoneRecorderView: View?,
    sendButtonView: View?,
    showKeyboard: Boolean? = true
) {
    Log.d(ComposeViewBase.TAG, "showRealInputBox")
    if (editText != null) {
        // Update max lines based on current state
        val maxLines = if (sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
            // Collapsed line limit when collapsed
            (mComposeView?.mContext?.get() as CACompatActivity?)?.resources?.getInteger(R.integer.input_bar_max_lines_collapsed) ?: 1
        } else {
            // No line limit otherwise
            Integer.MAX_VALUE
        }
        // maxLines must be set before getPeekHeight, which compares lineCount against it to choose
        // the capped collapsed height.
        editText.maxLines = maxLines
    }

    val mContext = mComposeView?.mContext?.get() as CACompatActivity?
    // editText.lineHeight is in pixel so no conversion needed
    // sheetBehavior.peekHeight is in pixel so no conversion needed
    val newHeight = getPeekHeight(
        mContext, editText, sheetBehavior
    )
    // Mei extra height is added on top, for example 96 + 40 = 136 with an extra of 40.
    val extra = mComposeView?.meiSheetExtraHeight() ?: 0
    val updatedHeight = newHeight?.plus(extra)

    // The real box fades in before the placeholder fades out, so the bar is never left empty in
    // between.
    upperInputLayout?.let { ViewUtil.fadeIn(it, 150) }

    // Show the mic when there is no text and nothing attached, otherwise
    // the send button.
    val messageText = mComposeView?.messageEditText?.text
    val messageFakeText = mComposeView?.messageEditTextFake?.text
    val isEmpty = messageText.toString().isEmpty() && messageFakeText.toString().isEmpty()
    val hasParts = mComposeView?.partsList?.isNotEmpty() == true
    if (isEmpty && !hasParts) {
        mComposeView?.showMicrophone(true)
    } else {
        mComposeView?.showSendButton(true)
    }

    editTextFake?.let { ViewUtil.fadeOut(it, 150) }

    // Forces the parent layout to be measured again after the visibility changes.
    pLayout?.refreshView()

    updatedHeight?.let { newPeekHeight ->
        sheetBehavior?.setPeekHeight(newPeekHeight, true)
    }

    if (mComposeView != null && mComposeView.isMeiMode()) {
        // Mei mode: refresh the Mei strip layout instead of adjusting the
        // message list margins.
        mComposeView.refreshMeiStripLayout()
    } else {
        // A null height passes through, and resizeMessagesContainer then leaves the margins
        // unchanged.
        val mContext2 = mComposeView?.mContext?.get() as CACompatActivity?
        resizeMessagesContainer(
            mContext2,
            updatedHeight
        )
        // A non-null height with a null wrapperLayout throws at this cast.
        updatedHeight?.let { newPeekHeight ->
            (wrapperLayout?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = newPeekHeight
        }
    }


    // A null showKeyboard is treated as false, so the placeholder-driven callers pass false only
    // to avoid popping the keyboard.
    if (showKeyboard == true) {
        if (editText != null) {
            // Posted so focus is requested after this pass's layout changes; the keyboard is only
            // shown if the edit text actually took focus.
            editText.post {
                if (editText.requestFocus()) {
                    val mContext = mComposeView?.mContext?.get() as CACompatActivity?
                    KeyboardUtils.showReal(mContext, editText)
                }
            }
        }
    }

}

/**
 * Returns twice the upper input bar height plus the extra lines, or null without a context.
 * Example: a base of 96px with a lineHeight of 40 and 3 lines. Expanded gives 96 + 2·40 = 176.
 * Collapsed with maxLines 5 also gives 176, but 7 lines then gives 96 + 4·40 = 256. One line, or
 * any state other than expanded or collapsed, gives 96.
 */
fun getPeekHeight(
    mContext: Context?,
    editText: MAEmojiEditText?,
    sheetBehavior: BottomSheetBehavior<*>?
): Int? {
    // Base height: twice the upper input bar height, or null without resources.
    val baseHeight = mContext?.resources
        ?.getDimensionPixelSize(R.dimen.upper_input_bar_height)?.let { it * 2 }

    // lineHeight is already in pixels.
    return if ((editText?.lineCount ?: 0) > 1 && sheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
        val lineHeightItem = ((editText?.lineCount ?: 1) - 1) * (editText?.lineHeight ?: 1)
        baseHeight?.plus(lineHeightItem)
    }else if((editText?.lineCount ?: 0) > 1 && sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED && (editText?.lineCount ?: 0) <= (editText?.maxLines ?: 0)) {
        val lineHeightItem = ((editText?.lineCount ?: 1) - 1) * (editText?.lineHeight ?: 1)
        baseHeight?.plus(lineHeightItem)
    }else if ((editText?.lineCount  ?: 0) > 1 && sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED && (editText?.lineCount ?: 0) > (editText?.maxLines ?: 0)) {
        // Past the collapsed limit the growth is capped at four line heights, however many lines
        // the text wraps to.
        val lineHeightItem = 4 * (editText?.lineHeight ?: 1)
        baseHeight?.plus(lineHeightItem)
    }else{
        baseHeight
    }
}

/**
 * Uses the display density, so 50dp becomes 150px at density 3.
 */
fun Context.convertDpToPx(dp:Float):Float{
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,
        resources.displayMetrics)
}

/**
 * Returns false when the window, decor view or root insets are missing, for example before the
 * view is attached.
 */
fun Activity.isKeyboardOpen(): Boolean {
    val view = this.window?.decorView ?: return false

    val insets = ViewCompat.getRootWindowInsets(view) ?: return false
    // From API 30 the IME visibility flag is read directly; older versions infer it from insets or
    // the visible frame.
    if (Build.VERSION.SDK_INT >= 30) {
        return insets.isVisible(WindowInsetsCompat.Type.ime())
    }else{
        if(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom > 0){
            return true
        }else {
            val otherInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            // Example: a view height of 2400 and a visible frame of 1500, with status 80 and
            // navigation 120 insets, give 700px; that is over the 150px of 50dp at density 3, so
            // the keyboard counts as open.
            val heightDiff = view.height - r.height() - otherInsets.top - otherInsets.bottom

            // A height difference above 50dp counts as an open keyboard
            val isKeyboardShown = heightDiff > Math.round(convertDpToPx(50F))
            return isKeyboardShown
        }
    }
}

// Recursively collect the view hierarchy; the group itself is added once per child
fun View.getAllChildren(): ArrayList<View> = if (this is ViewGroup) {
    (0 until childCount).fold(ArrayList<View>()) { acc, i ->
        acc.apply {
            // With no children the fold adds nothing, so an empty ViewGroup returns an empty list,
            // not itself, while a plain view returns a list holding only itself.
            add(this@getAllChildren)
            addAll(getChildAt(i).getAllChildren())
        }
    }
} else {
    arrayListOf(this)
}
