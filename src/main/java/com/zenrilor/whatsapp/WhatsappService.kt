/*
 * Reads the chat text from the "messageTxt" extra, or else from the activity's DataHolder. Without
 * text or a contact number, it stops before posting any event. Each format has its own parser and
 * duplicate check. The check finds the newest message already imported, and only the messages
 * after it are stored. When the phone's messages are synced into the app's database, the newly
 * written messages are found again by their import suffix and copied there as well. The
 * nonSupportedRegionError flag in the companion object is filled in by the parser and carried in
 * the event.
 */
package com.zenrilor.whatsapp

import android.app.IntentService
import android.content.Intent
import com.klinker.android.send_message.Utils
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.crushh.events.WhatsAppImportEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import org.greenrobot.eventbus.EventBus

/**
 * Imports one shared WhatsApp or LINE chat export (started by WhatsappImportActivity2): parses the
 * text, skips what an earlier import of the same chat already stored, inserts the rest into the
 * SMS provider in the contact's thread (and the app's store) and posts the outcome as a sticky
 * WhatsAppImportEvent.
 */
class WhatsappService : IntentService("WhatsappService") {

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val fileAsString = intent.getStringExtra("messageTxt")
            ?: WhatsappImportActivity2.DataHolder.getData() ?: return
        val contactNumber = intent.getStringExtra("contactNumber") ?: return
        // Any importType other than the LINE string, including a missing one, is imported as
        // WhatsApp.
        val importType = if (intent.getStringExtra("importType") == ImportType.LINE.str) ImportType.LINE else ImportType.WhatsApp
        val nickName = intent.getStringExtra("nickName")
        val contactName = getContactNameWhatsapp(this, contactNumber)
        // An empty string stands for a contact that isn't found.
        val contactID = Constants.getContactID(this, contactNumber) ?: ""
        val threadID = Utils.getOrCreateThreadId(this, contactNumber)

        val imported = when (importType) {
            ImportType.WhatsApp -> {
                val messages = parseWhatsappChatFile(this, fileAsString, 0, threadID, contactName)
                // Only what follows the newest message of an earlier import of this chat is new.
                val lastImported = checkForDuplicity(this, messages, threadID, importType.str)
                val newMessages = if (lastImported == null) messages
                else messages.subList(messages.lastIndexOf(lastImported) + 1, messages.size)
                // When nothing is new, the store call is skipped and the count is 0.
                if (newMessages.isEmpty()) 0
                else storeWhatsappMessage2(this, newMessages, contactNumber, threadID, contactID, importType.str)
            }
            ImportType.LINE -> {
                val messages = parseLINEChatFileRec(fileAsString.lines(), null, 0, listOf()).toMutableList()
                val lastImported = checkForDuplicityLINE(this, messages, threadID, importType.str)
                val newMessages = if (lastImported == null) messages
                else messages.subList(messages.lastIndexOf(lastImported) + 1, messages.size)
                if (newMessages.isEmpty()) 0
                else importLINEMessages(this, newMessages, contactID, nickName, contactNumber, importType.str)
            }
        }
        // Once the phone's messages are in the app's store, the imported ones join their thread there too.
        if (imported > 0 && CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            // Relies on the suffix and the count: the last `imported` messages that carry "
            // [WhatsApp Import]" or " [LINE Import]" are taken to be the ones just written.
            SmsMmsUtils.queryConversationMessages(threadID, this).filter { it.data.endsWith(" [${importType.str} Import]") }
                .takeLast(imported).forEach { DataSource.insertMessageUpdateOrCreateConvo(this, it, threadID, contactNumber) }
        }
        // A sticky post, so a screen that registers after the import ends still receives the
        // result.
        EventBus.getDefault().postSticky(WhatsAppImportEvent(contactName, imported, nonSupportedRegionError, importType))
    }

    companion object {
        /** Set by the WhatsApp parser when the export's date format doesn't fit this device's. */
        private var nonSupportedRegionError = false

        @JvmStatic
        fun setNonSupportedRegionError(error: Boolean) {
            nonSupportedRegionError = error
        }
    }
}
