/*
 * Returns the stream fragment's host activity anew on each call, so callers get null while it is
 * detached.
 */
package com.zenrilor.messaging.ui.stream

import androidx.fragment.app.FragmentActivity

class FragmentActivityProvider(private val fragment: StreamListFragment) : (() -> FragmentActivity?) {
    override fun invoke(): FragmentActivity? {
        return fragment.activity
    }

}
