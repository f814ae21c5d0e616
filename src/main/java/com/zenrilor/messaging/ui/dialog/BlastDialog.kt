/*
 * Sends one typed message to every conversation filed under a label. newInstance puts the label id
 * and name into the arguments, and onCreateDialog reads them back, builds a caption and an emoji
 * text box, and sets up the buttons. When the blast button is pressed, the label's threads are
 * looked up. A worker thread then walks each conversation, personalizes the text, picks a message
 * type and appends an optional signature. It sends each message through a Transaction posted to
 * the main looper and stores it with SmsMmsUtils.
 */
package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.util.TypedValue
import android.widget.LinearLayout
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.data.ContactList
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MAEmojiEditText

class BlastDialog : CADialog() {

    /**
     * Set from the arguments in onCreateDialog and read later when the blast button runs, so it
     * needs no saved state of its own.
     */
    private var mLabelId: Long = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // arguments!! throws if the dialog was built without newInstance, which is what supplies
        // the "label" and "labelId" keys.
        setTitle(getString(R.string.blasting) + arguments!!.getString("label"))
        mLabelId = arguments!!.getLong("labelId")

        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL

        val capTextView = CATextView(activity)
        capTextView.text = getString(R.string.message)
        capTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

        content.addView(capTextView)

        val caEditText = MAEmojiEditText(activity)
        // This prefilled text holds the placeholder phrase that the loop later swaps for each
        // conversation's name.
        caEditText.setText(getString(R.string.hey_contact_))
        caEditText.maxLines = 5

        content.addView(caEditText)

       setPositiveButton(getString(R.string.blast_upper), {
            // threadList is put as-is into the IN clause of the query below, so an empty or null
            // result skips the whole blast.
            val threadList = ContactsDatabase(mContext).getFilteredThreadList(arrayOf(mLabelId), -1)
            if (threadList != null && threadList.length > 0) {

                Thread(Runnable {
                    // The text is read when the worker starts, so any edit made after the button
                    // is pressed is not sent.
                    val message = caEditText.text.toString()
                    // The code reads column 0 as the thread id and column 1 as the space-separated
                    // recipient ids.
                    val threadsCursor = mContext!!.contentResolver.query(Uri.parse("content://mms-sms/conversations?simple=true"),
                            arrayOf("_id,recipient_ids"), "_id IN($threadList)", null, null)
                    // use closes the cursor even if sending throws, and the null check is there
                    // because query may return null.
                    threadsCursor.use {
                        if (threadsCursor != null) {
                            var newMessage: String
                            if (threadsCursor.moveToFirst()) {
                                do {
                                    val addressList = ContactList.getByIds(threadsCursor.getString(1), true)

                                    // replaces the _contact phrase: "all" for groups, the first name for a known contact, otherwise "you"
                                    if (" ".toRegex().split(threadsCursor.getString(1), 2).toTypedArray().size > 1) {
                                        newMessage = message.replace(mContext!!.getString(R.string._contact).toRegex(), mContext!!.getString(R.string._all))
                                    } else if (addressList.size == 1) {
                                        if (addressList.get(0).existsInDatabase()) {
                                            // Only the first word of the saved name is used, so
                                            // "Ana Lopez" becomes "Ana".
                                            newMessage = message.replace(mContext!!.getString(R.string._contact).toRegex(),
                                                    " ".toRegex().split(addressList.get(0).name, 0).toTypedArray()[0])
                                        } else {
                                            newMessage = message.replace(mContext!!.getString(R.string._contact).toRegex(), mContext!!.getString(R.string._you))
                                        }
                                    } else {
                                        // Covers the case with one id that maps to no contact or
                                        // to several, where the placeholder is left in place.
                                        newMessage = message
                                    }

                                    val threadID = threadsCursor.getLong(0)
                                    val conversation = Conversation.get(mContext, threadID, true)

                                    val numbers = conversation!!.recipients.numbers
                                    var messageType = 0
                                    var isMMSGroup = false
                                    for (i in numbers.indices) {
                                        // Separators are removed, so "(555) 123-4567" becomes
                                        // "5551234567" before the recipient checks and the Message
                                        // use these numbers.
                                        numbers[i] = PhoneNumberUtils.stripSeparators(numbers[i])
                                    }

                                    val result = conversation.areAllMeiUsers(numbers)
                                    val resultOther = conversation.allHaveDMEnabled(numbers)
                                    val activeUserInfo = ContactsDatabase(mContext).getMyActiveUserInfo()

                                    // Because && binds tighter than ||, the group branch needs
                                    // more than one number, group messaging on, and at least one
                                    // recipient failing either check. activeUserInfo!! is reached
                                    // only when that is false.
                                    if (numbers.size > 1 && CAPreferences.getBoolean(CAPreference.GROUP_MESSAGING) && !result || numbers.size > 1 && CAPreferences.getBoolean(CAPreference.GROUP_MESSAGING) && !resultOther) {
                                        isMMSGroup = true

                                    } else if (activeUserInfo!!.activeUser == 1 && CAPreferences.getBoolean(CAPreference.CRUSHH_DATA_MESSAGE_FEATURE) && result && resultOther) {
                                        // all recipients can receive data messages
                                        messageType = 2
                                        if (numbers.size > 1 && CAPreferences.getBoolean(CAPreference.GROUP_DATA_MESSAGING)) {
                                            messageType = 3
                                        }
                                    }

                                    if (!CAPreferences.getBoolean(CAPreference.DISABLE_BLAST_SIGNATURE)) {
                                        // The format string is filled with the app name to make
                                        // the signature line.
                                        val signatureWatermark = String.format(mContext!!.getString(R.string.blasted_via_mei), mContext!!.getString(R.string.app_name))
                                        // trimIndent drops the blank first and last lines and the
                                        // indent, so this appends a newline and then the
                                        // signature. For example, "Hi" becomes "Hi\n" followed by
                                        // the signature.
                                        newMessage = newMessage + """

                                        $signatureWatermark
                                        """.trimIndent()
                                    }

                                    val androidMessage = Message(newMessage, numbers)
                                    // messageType is only ever 0, 2 or 3 here, and each value is
                                    // copied onto the Message unchanged.
                                    if (messageType == 0) {
                                        androidMessage.type = 0
                                    } else if (messageType == 3) {
                                        androidMessage.type = 3
                                    } else {
                                        androidMessage.type = 2
                                    }

                                    // The Transaction is built and sent on the main thread, while
                                    // the query loop and the insert below stay on the worker.
                                    Handler(Looper.getMainLooper()).post {
                                        val transaction = Transaction(mContext, SmsHelper.getSendSettings(mContext))

                                        // The send is skipped only when the message prints as
                                        // empty and also has no parts.
                                        if (!(androidMessage.toString() == "" && androidMessage.parts.size == 0)) {
                                            if (isMMSGroup) {
                                                transaction.sendNewMessage(androidMessage, threadID, null, null)
                                            } else {
                                                transaction.sendNewMessage(androidMessage, threadID, null, null)
                                            }
                                        }
                                    }

                                    // Runs on the worker right away, so it is not ordered against
                                    // the send that was posted to the main looper.
                                    SmsMmsUtils.insertMessage(mContext!!, androidMessage, threadID)

                                } while (threadsCursor.moveToNext())
                            }
                        }
                    }
                }).start()
            }
        })

        setNegativeButton(getString(R.string.cancel), {  })

        setCustomView(content)

        return super.onCreateDialog(savedInstanceState)
    }

    companion object {

        // new instance of dialog

        fun newInstance(labelId: Long, name: String): BlastDialog {
            // This is the intended way to build the dialog, because onCreateDialog fails if these
            // two argument keys are missing.
            val dialog = BlastDialog()
            val bundle = Bundle()
            bundle.putLong("labelId", labelId)
            bundle.putString("label", name)
            dialog.arguments = bundle

            return dialog
        }
    }
}
