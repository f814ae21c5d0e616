/*
 * Saves the fragment's conversationTitle into a Bundle under the "ConversationTitle" key and reads
 * it back on restore. This lets the title survive recreation.
 */
package com.zenrilor.messaging.ui.messagelist

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

class `MessageListFragment$$StateSaver`<T : MessageListFragment> : Injector.Object<T>() {

    override fun save(target: T, state: Bundle) {
        HELPER.putString(state, "ConversationTitle", target.conversationTitle)
    }

    override fun restore(target: T, state: Bundle) {
        target.conversationTitle = HELPER.getString(state, "ConversationTitle")
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()
        /**
         * The helper is keyed by this class's name. Its bundler map stays empty, since a plain
         * String needs no custom bundler.
         */
        private val HELPER = InjectionHelper("com.zenrilor.messaging.ui.messagelist.MessageListFragment\$\$StateSaver", BUNDLERS)

    }
}
