/*
 * Writes the fragment's box id, box flag and label id into a saved-state bundle and puts them back
 * on the fragment on restore, through one shared helper.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

// The state library finds this class by its name.
open class `ConversationListFragment$$StateSaver`<T : ConversationListFragment> : Injector.Object<T>() {
    override fun save(target: T, state: Bundle) {
        // These keys must match the ones in restore exactly, or restore will not find the saved
        // values.
        HELPER.putLong(state, "BoxId", target.boxId)
        HELPER.putBoolean(state, "Box", target.isBox)
        HELPER.putLong(state, "LabelId", target.labelId)
    }

    override fun restore(target: T, state: Bundle) {
        target.boxId = HELPER.getLong(state, "BoxId")
        target.isBox = HELPER.getBoolean(state, "Box")
        target.labelId = HELPER.getLong(state, "LabelId")
    }

    companion object {
        /**
         * No custom bundlers are registered, since all three fields are plain long and boolean
         * values.
         */
        private val BUNDLERS: Map<String, Bundler<*>> = HashMap<String, Bundler<*>>()
        private val HELPER: InjectionHelper = InjectionHelper("com.zenrilor.messaging.ui.conversationlist.ConversationListFragment\$\$StateSaver", BUNDLERS)
    }
}
