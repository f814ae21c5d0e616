/*
 * Saves and restores the fragment's label to and from a Bundle under the key "Label" for the state
 * library's Injector. HELPER does the Parcelable reads and writes, and it is given this class's
 * full name and an empty bundler map.
 */
package com.zenrilor.poll.fragments

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import com.zenrilor.messaging.data.Label

import java.util.HashMap

open class `PollDiscussionsListingFragment$$StateSaver`<T : PollDiscussionsListingFragment> : Injector.Object<T>() {

    override fun save(target: T, state: Bundle) {
        HELPER.putParcelable(state, "Label", target.label)
    }

    override fun restore(target: T, state: Bundle) {
        target.label = HELPER.getParcelable<Label>(state, "Label")
    }

    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val HELPER = InjectionHelper("com.zenrilor.poll.fragments.PollDiscussionsListingFragment\$\$StateSaver", BUNDLERS)
    }

}
