/*
 * Placeholder page for a tab pager. onCreateView builds a FrameLayout with a centred ProgressBar
 * in code, with no layout file. Its MATabPageItem members give an empty Label and a factory that
 * ignores the label it is passed and returns a fresh BlankLoadingFragment.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.ui.views.MATabPageItem

/**
 * The page a tab pager shows while its tabs are not known yet: a spinner in the middle. As a page
 * item it has no label of its own and makes another loading page.
 */
class BlankLoadingFragment : Fragment(), MATabPageItem {

    override val label: Label = Label()

    /**
     * The Label argument is ignored, and each call builds a new fragment instead of returning this
     * one.
     */
    override val createFragment: (Label) -> Fragment = { newInstance() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        frame.addView(
            ProgressBar(inflater.context),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
        return frame
    }

    companion object {
        @JvmStatic
        fun newInstance(): BlankLoadingFragment = BlankLoadingFragment()
    }
}
