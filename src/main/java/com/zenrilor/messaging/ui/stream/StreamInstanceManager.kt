/*
 * Gives lazy, typed access to a conversation fragment's argument Bundle, and builds that Bundle in
 * newInstance. Each property reads the fragment through a weak reference and uses a default when
 * the argument or the fragment is missing. Because the properties are lazy, the first read is
 * cached, defaults included, for the manager's lifetime.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Bundle
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.model.Conversation
import java.lang.ref.WeakReference

class StreamInstanceManager(fragment: StreamListFragment) {

    private val fragment = WeakReference(fragment)

    /**
     * Defaults to -1 when the fragment or its arguments are gone.
     */
    val conversationId by lazy { (arguments?.getLong(ARG_CONVERSATION_ID) ?: -1L) }
    val title by lazy { (arguments?.getString(ARG_TITLE) ?: "") }
    val phoneNumbers: String  by lazy { (arguments?.getString(ARG_PHONE_NUMBERS) ?: "") }
    val isGroup by lazy { (arguments?.getBoolean(ARG_IS_GROUP) ?: false) }
    val conversation by lazy { arguments?.getParcelable<Conversation>(ARG_CONVERSATION) ?: Conversation() }
    /**
     * The literal "label" key must match the one written in newInstance.
     */
    val label by lazy { arguments?.getParcelable<Label>("label") ?: Label(-1L) }

    /**
     * True when limiting was requested and the conversation has a single phone number
     */
    val limitMessages: Boolean by lazy {
        (arguments?.getBoolean(ARG_LIMIT_MESSAGES) == true && !phoneNumbers.contains(","))
    }

    val shouldOpenKeyboard by lazy {
        fragment.activity?.intent?.getBooleanExtra("todo", false) ?: false
    }

    /**
     * Re-read on every access, but each lazy property caches the value only once.
     */
    private val arguments: Bundle? get() = fragment.get()?.arguments


    companion object {

        val ARG_TITLE = "title"
        val ARG_PHONE_NUMBERS = "phone_numbers"
        val ARG_IS_GROUP = "is_group"
        val ARG_CONVERSATION_ID = "conversation_id"
        val ARG_LIMIT_MESSAGES = "limit_messages"
        val ARG_CONVERSATION = "conversation"

        /**
         * The label parameter has no default while limitMessages does, so a caller skipping
         * limitMessages must pass label by name.
         */
        fun newInstance(conversation: Conversation, limitMessages: Boolean = true, label: Label): StreamListFragment {
            val fragment = StreamListFragment()

            val args = Bundle()
            args.putString(ARG_TITLE, conversation.title)
            args.putString(ARG_PHONE_NUMBERS, conversation.phoneNumbers)
            args.putBoolean(ARG_IS_GROUP, conversation.isGroup)
            args.putLong(ARG_CONVERSATION_ID, conversation.id)
            args.putBoolean(ARG_LIMIT_MESSAGES, limitMessages)
            args.putParcelable(ARG_CONVERSATION, conversation)
            args.putParcelable("label", label)

            fragment.arguments = args
            return fragment
        }
    }
}
