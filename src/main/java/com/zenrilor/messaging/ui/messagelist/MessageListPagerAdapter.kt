/*
 * Backs a view pager with a list that holds exactly one message-list fragment, built at
 * construction time. One constructor takes a thread id and builds the legacy fragment, and the
 * other takes a Conversation and builds the fragment through a new MessageListManager.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the visible fragment reaches the resumed state.
 * The pager asks getCount, getItem and getItemPosition to page over that single-entry list.
 */
package com.zenrilor.messaging.ui.messagelist

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.model.RowIdsParcelable

class MessageListPagerAdapter : FragmentStatePagerAdapter {
    /**
     * Filled only by a constructor and never changed afterwards, so its size stays at one.
     */
    private val mFragments: ArrayList<Fragment> = ArrayList()

    constructor(
        fm: FragmentManager,
        mThreadId: Long,
        mRowId: Long,
        mHighlight: String?,
        mShowImmediate: Boolean,
        rowIds: RowIdsParcelable?,
        mBody: String?,
        mUri: Uri?,
        isGroup: Boolean,
        mPollId: Long,
        mRecipientType: String?
    ) : super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        mFragments.add(
            MessageListFragmentLegacy.newInstance(
                mThreadId,
                mRowId, mHighlight,
                mShowImmediate, rowIds, mBody, mUri, isGroup, mPollId, mRecipientType
            )
        )
    }

    constructor(
        fm: FragmentManager, conversation: Conversation,
        mRowId: Long, mHighlight: String?,
        mShowImmediate: Boolean,
        rowIds: RowIdsParcelable?, mBody: String?,
        mUri: Uri?, mPollId: Long,
        mRecipientType: String?
    ) : super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        mFragments.add(
            MessageListManager().newInstance(
                conversation, mRowId,
                mHighlight, mShowImmediate,
                rowIds, mBody, mUri, mPollId, mRecipientType
            )
        )
    }

    override fun getItemPosition(`object`: Any): Int {
        val frag = `object` as Fragment
        val count = this.count
        // Each stored fragment is compared with equals. With one entry, a match returns 0.
        for (i in 0 until count) if (getItem(i) == frag) return i
        // The value -2 is PagerAdapter.POSITION_NONE, which tells the pager that the fragment is
        // no longer in the adapter.
        return -2
    }

    override fun getItem(position: Int): Fragment {
        // Any position other than 0 throws IndexOutOfBoundsException, because the list has a
        // single element.
        return mFragments[position]
    }

    override fun getCount(): Int {
        return mFragments.size
    }
}
