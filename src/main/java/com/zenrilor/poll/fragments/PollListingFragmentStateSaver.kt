/*
 * Saves the fragment's label into a Bundle and reads it back on restore, both through one shared
 * InjectionHelper whose bundler map starts empty.
 */
package com.zenrilor.poll.fragments

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import com.zenrilor.messaging.data.Label
import java.util.HashMap

class `PollListingFragment$$StateSaver`<T : PollListingFragment> : Injector.Object<T>() {

    override fun save(target: T, state: Bundle) {
        // restore reads back this same "Label" key, so both methods must keep the exact same
        // string.
        HELPER.putParcelable(state, "Label", target.label)
    }

    override fun restore(target: T, state: Bundle) {
        target.label = HELPER.getParcelable(state, "Label") as Label
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val HELPER = InjectionHelper("com.zenrilor.poll.fragments.PollListingFragment\$\$StateSaver", BUNDLERS)
    }
}
