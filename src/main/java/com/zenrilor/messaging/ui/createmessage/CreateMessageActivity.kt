/*
 * Chooses the first fragment of the new-message screen from the launching intent and shows it in
 * the content frame. The body, attachment and recipient are read from the app's own extras first
 * and from the standard share extras or an sms/mms data URI after them. A group request always
 * wins. Any prefilled content, or a share flag, sends the user to the composer. Otherwise the
 * contact list opens, with the recipients already selected.
 */
package com.zenrilor.messaging.ui.createmessage

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zenrilor.R
import com.zenrilor.messaging.ui.contacts_list.ContactListFragment
import com.zenrilor.messaging.ui.group.CreateGroupMembersFragment
import com.zenrilor.messaging.ui.group.CreateGroupSetupFragment

/**
 * The new-message screen. A message to prefill (a share, an invitation, a text or attachment handed
 * in) opens the composer with recipient chips (CreateMessageFragment); a new group opens the group
 * member picker; otherwise the contact list picks the recipients of a new thread.
 */
class CreateMessageActivity : Hilt_CreateMessageActivity(), CreateGroupSetupFragment.OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showToolbar(true)
        showBackButton(true)
        setTitle(R.string.create_message_title)
        // After a recreation the fragment manager restores the fragment shown before.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, createFragment(intent), FRAGMENT_TAG)
                .commit()
        }
    }

    private fun createFragment(intent: Intent): Fragment {
        // The app's own sms_body takes precedence over the text of a share.
        val body = intent.getStringExtra(EXTRA_SMS_BODY) ?: intent.getStringExtra(Intent.EXTRA_TEXT)
        @Suppress("DEPRECATION")
        val attachment: Uri? = intent.getParcelableExtra(EXTRA_SMS_ATTACHMENT)
            ?: intent.getParcelableExtra(Intent.EXTRA_STREAM)
        // A recipient extra takes precedence over the address in the data URI.
        val recipient = intent.getStringExtra(EXTRA_SMS_RECIPIENT) ?: recipientFromData(intent.data)
        return when {
            // The group case is tested first, so a group request ignores any body or attachment in
            // the intent.
            intent.getIntExtra(EXTRA_FRAGMENT_TYPE, ContactListFragment.CREATE_MESSAGE) == TYPE_CREATE_GROUP ->
                CreateGroupMembersFragment.newInstance(this, TYPE_CREATE_GROUP, recipient ?: "")
            // A share flag alone opens the composer, even when there is no body or attachment. The
            // sharing reward defaults to 5.0 when the extra is absent.
            body != null || attachment != null || intent.getBooleanExtra(EXTRA_IS_SHARED, false) ->
                CreateMessageFragment.getInstance(
                    body ?: "", attachment, recipient ?: "",
                    intent.getBooleanExtra(EXTRA_IS_SHARED, false),
                    intent.getDoubleExtra(EXTRA_SHARING_REWARD, 5.0)
                )
            else -> ContactListFragment.newInstance(
                ContactListFragment.CREATE_MESSAGE,
                recipient?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                    ?.let { list -> Array<String?>(list.size) { list[it] } }
            )
        }
    }

    /** An smsto:/sms: address ("smsto:5551234,5559876") as one recipient string. */
    private fun recipientFromData(data: Uri?): String? {
        if (data == null) return null
        val scheme = data.scheme ?: return null
        // The "sms" and "mms" prefixes also cover the smsto and mmsto schemes.
        if (!scheme.startsWith("sms") && !scheme.startsWith("mms")) return null
        // Query parameters are cut off, so "smsto:5551234?body=hi" yields "5551234". An empty
        // address gives null.
        return data.schemeSpecificPart?.substringBefore('?')?.takeIf { it.isNotEmpty() }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow goes through the back dispatcher, so any back callbacks the fragments
        // register handle it as well.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        const val EXTRA_SMS_BODY = "sms_body"
        const val EXTRA_SMS_ATTACHMENT = "sms_attachment"
        const val EXTRA_SMS_RECIPIENT = "sms_recipient"
        const val EXTRA_IS_SHARED = "is_shared"
        const val EXTRA_SHARING_REWARD = "sharing_reward"
        const val EXTRA_FRAGMENT_TYPE = "fragment_type"
        const val TYPE_CREATE_GROUP = 2
        private const val FRAGMENT_TAG = "create_message"
    }
}
