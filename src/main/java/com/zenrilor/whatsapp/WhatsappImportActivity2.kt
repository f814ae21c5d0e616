/*
 * Takes a chat export shared into the app, decides from the first clip item's URI whether it came
 * from LINE or WhatsApp, and hands the text to WhatsappService once the user confirms a contact.
 * The WhatsApp path gets a phone number from the intent and goes straight to a confirm dialog. The
 * LINE path chains sticky EventBus events (StartLINEImportEvent, DBGetPhoneNumberEvent, then the
 * importer or PickLINEContactEvent) so a stored URI-to-contact match in the Room database can be
 * reused, with the system contact picker and a nickname choice as the fallback. State kept in the
 * companion (the shared ProgressDialog, the EventBus and the DataHolder singleton) links the
 * static helpers to the live activity, and events reach the activity only between registration in
 * onStart and unregistration in onStop.
 */
package com.zenrilor.whatsapp

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.devs.vectorchildfinder.VectorChildFinder
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.crushh.events.WhatsAppImportEvent
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Receives shared WhatsApp and LINE chat exports and starts importing them.
 */
class WhatsappImportActivity2 : CACompatActivity() {

    /**
     * Themes the header views and recolors three named paths of the vector logo, builds the shared
     * progress dialog, and then checks READ_SMS to decide whether detection starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProvider(this).get(MyViewModel::class.java)
        setContentView(R.layout.activity_whatsapp_import2)
        // Use of VectorChildFinder to set the tintColor in svg drawable
        val v = findViewById<AppCompatImageView>(R.id.mei_logo_header)
        findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())
        findViewById<AppCompatImageView>(R.id.arrow).setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        findViewById<AppCompatImageView>(R.id.whatsapp_logo_header).setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        // VectorChildFinder looks up paths in the drawable by the names held in string resources,
        // and each fillColor change shows only after the invalidate call below.
        val vector = VectorChildFinder(this, R.drawable.ic_mei_logo_plain, v)
        var path = vector.findPathByName(getString(R.string.envelope))
        path.fillColor = ThemeManager.getTextOnColorPrimary()
        path = vector.findPathByName(getString(R.string.envelope_ball))
        path.fillColor = ThemeManager.getTextOnColorPrimary()
        path = vector.findPathByName(getString(R.string.envelope_background))
        path.fillColor = ThemeManager.getColor()
        v.invalidate()
        showBackButton(false)
        showTokenBalance(false, false)
        setTitle(getString(R.string.chat_import_title))
        setTitleCentered()
        // The dialog is stored in the companion so the static helpers and the bus handlers can
        // show and dismiss it, and each onCreate replaces the previous instance.
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(getString(com.zenrilor.R.string.wait_local_db))
        progressDialog?.setCancelable(false)
        progressDialog?.setIndeterminate(true)
        // Without READ_SMS, onCreate shows only an info dialog whose OK button does nothing, so
        // detection is not started from here. A later onNewIntent with clip data still calls
        // detectImportType.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            showReadSMSPermissionNotGrantedDialog(this)
        } else {
            detectImportType(this, intent)
        }

    }



    /**
     * onStop unregisters from the bus, so a later OFF toggle would not arrive. Dismissing here
     * keeps the dialog from staying on screen while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        progressDialog?.dismiss()
    }

    companion object {
        /**
         * This is the same default bus that onStart registers with and onStop unregisters from.
         */
        val evBus = EventBus.getDefault()

        private var progressDialog: ProgressDialog? = null


        /**
         * Reads the shared file once, then branches. LINE goes through participant detection and
         * the sticky event chain. Any other URI is handled as WhatsApp, with the number taken from
         * the intent.
         */
        fun detectImportType(anActivity: CACompatActivity, anIntent: Intent?) {
            var uriString = ""
            // A missing intent or clipData throws at the !! operators. The catch leaves uriString
            // empty, and the check below then treats the intent as not importable.
            try {
                uriString = anIntent!!.clipData!!.getItemAt(0).uri.toString()
            } catch (npe: NullPointerException) {
                //
            }

            if (uriString == "") {
                fSnackI(anActivity,anActivity.getString(com.zenrilor.R.string.not_a_valid_import))
                return
            }
            // LINE is chosen by a substring match on the URI string. Any other non-empty URI takes
            // the WhatsApp branch here, unlike isWhatsAppOrLineType, which also checks the
            // WhatsApp provider.
            val isLine = uriString.contains("jp.naver.line.android")

            // The whole file is read into memory before branching, and both branches pass this
            // same text on to the importer.
            val fileasString = getTextFromWhatsappChatFile(anIntent, anActivity)
            val contactNumber: String?
            if (isLine) {
                try {
                    anActivity.findViewById<AppCompatImageView>(R.id.whatsapp_logo_header).setImageResource(R.drawable.ic_line_logo_4)
                    // The ON and OFF toggles wrap the participant parsing. They have an effect
                    // only while the activity is registered with the bus.
                    evBus.post(ProgressDialogToggle(ToggleType.ON))
                    val participantsFromLINEChat = getParticapantsFromLINEChat(fileasString)
                    evBus.post(ProgressDialogToggle(ToggleType.OFF))
                    // A null result shows the not-enough-participants message and ends the LINE
                    // flow without posting any event.
                    if (participantsFromLINEChat == null) {
                        fSnackI(anActivity,anActivity.getString(R.string.line_not_enough_participant))
                    } else {
                        // The detected participants are stored in the view model, and
                        // onActivityResult later reads them to offer the two nickname choices.
                        // postValue applies the value on the main thread at a later point.
                        anActivity.let { ViewModelProvider(it).get(MyViewModel::class.java).detectedParticipants.postValue(participantsFromLINEChat) }
                        // The event is posted as sticky, so onStartLINEImportEvent also receives
                        // it if the activity registers later. That handler removes it after use.
                        evBus.postSticky(StartLINEImportEvent(anActivity, anIntent!!, fileasString))
                    }
                } catch (e: GroupChatException) {
                    // A GroupChatException must also dismiss the dialog, because the OFF toggle
                    // after parsing was skipped.
                    evBus.post(ProgressDialogToggle(ToggleType.OFF))
                    fSnackI(anActivity,anActivity.getString(R.string.whatsapp_error_groups))
                }


                // The LINE branch always returns here, so the code below runs only for WhatsApp.
                return
            } else {
                anActivity.findViewById<AppCompatImageView>(R.id.whatsapp_logo_header).setImageResource(R.drawable.ic_whatsapp_logo_4)
                // A plus sign is put in front of whatever getContactNumber returns before the
                // number is stripped and formatted below.
                contactNumber = "+" + getContactNumber(anIntent)
            }

            contactNumber.let {
                val logger = getLogger()
                logger?.info("contactNumber: $it")
                // Separators are stripped first, so Utils.getExactFormattedPhoneNumber gets digits
                // and the plus sign only.
                var contactPhoneNumberOptional: String? = PhoneNumberUtils.stripSeparators(it)
                contactPhoneNumberOptional = Utils.getExactFormattedPhoneNumber(
                        contactPhoneNumberOptional!!, anActivity)

                // WhatsApp imports pass no nickname, and startImporterService then sends an empty
                // nickName extra.
                startImporterService(anActivity, contactPhoneNumberOptional.toString(), ImportType.WhatsApp,
                        fileasString, uriString, null)
            }

        }

        /**
         * Returns true only when the first clip item's URI contains the LINE package or the
         * WhatsApp media provider authority. A missing intent clipData returns false.
         */
        fun isWhatsAppOrLineType(mContext: CACompatActivity, intent: Intent): Boolean {
            var uriString = ""
            var isLine: Boolean? = null
            var isWhatsApp = false
            try {
                uriString = intent.clipData!!.getItemAt(0).uri.toString()
            } catch (npe: NullPointerException) {
                //
            }

            if (uriString == "")
                return false
            isLine = uriString.contains("jp.naver.line.android")
            // The WhatsApp check runs only when the URI is not LINE, which gives the same result
            // as testing both conditions.
            if (isLine == false) {
                isWhatsApp = uriString.contains("com.whatsapp.provider.media")
            }
            return isLine || isWhatsApp
        }


        private val TAG = WhatsappImportActivity2::class.java.simpleName


        /**
         * Lets the user choose which of the first two nicknames belongs to the picked contact.
         * Choosing one saves the match and starts the import.
         */
        fun showPickLINENicknameForContactDialog(pContext: CACompatActivity, pIntent: Intent?, contactName: String, contactNumber: String, nickNames: Array<CharSequence>) {
            val dialog = CADialog()
            // The file text is read again from the passed intent, which onActivityResult takes
            // from the activity's current intent.
            val fileasString = getTextFromWhatsappChatFile(pIntent, pContext)

            // Only two choices are built, so nickNames must hold at least two entries.
            // onActivityResult always passes exactly two.
            val array = arrayOfNulls<String>(2)

            for (i in array.indices)
                array[i] = nickNames[i].toString()


            dialog.setContext(pContext)
            dialog.setTitle(String.format(pContext.getString(R.string.line_nickname_title), contactName))
            // The clicked index i selects the same entry in nickNames as in the displayed array.
            dialog.setItems(array) { adapterView: AdapterView<*>, view: View, i: Int, l: Long ->
                val uriString = pIntent!!.clipData!!.getItemAt(0).uri.toString()
                // The match is saved before the import starts. When the same URI is shared again,
                // onDBGetPhoneNumberEvent can then find the contact without the picker.
                saveLINEContactData(pContext, uriString, contactNumber, nickNames[i].toString())
                startImporterService(pContext, contactNumber, ImportType.LINE,
                        fileasString, uriString, nickNames[i].toString())

            }
            dialog.show()
        }

        /**
         * The dialog's OK handler is empty, so it only tells the user about the permission.
         */
        private fun showReadSMSPermissionNotGrantedDialog(pContext: CACompatActivity) {
            CADialog().setContext(pContext)
                    .setTitle(com.zenrilor.R.string.default_info)
                    .setPositiveButton(com.zenrilor.R.string.ok) {
                    }.show()
        }

        /**
         * Runs on a new thread because Room rejects queries on the main thread by default. Stores
         * the URI with the contact number and the nickname, and getPhoneNumber and getLineNickname
         * later look them up by that URI.
         */
        private fun saveLINEContactData(pContext: CACompatActivity, uriString: String?, pContactNumberStripped: String,
                                        matchedContactItem: CharSequence) {
            Thread(Runnable {
                // A null or empty URI skips the insert, since it would be the lookup key.
                if (!uriString.isNullOrEmpty()) {
                    var db: LineContactMatchDatabase? = LineContactMatchDatabase.getDatabase(pContext)
                    if (db != null) {
                        // If the shared database instance is already closed, a new Room instance
                        // on LineContactMatch.db is built for this insert.
                        if (!db!!.isOpen) {
                            db = Room.databaseBuilder<LineContactMatchDatabase>(pContext,
                                    LineContactMatchDatabase::class.java, "LineContactMatch.db").build()
                        }
                    }

                    val lineMatch = LineContactMatch(uriString, pContactNumberStripped, matchedContactItem.toString())
                    db!!.lineContactMatchDao().insert(lineMatch)
                    // The database is closed right after the single insert.
                    db.close()
                }

            }).start()
        }

        /**
         * Builds the service start as a deferred lambda and runs it only from the positive button
         * of a confirm dialog, so no import starts without confirmation.
         */
        fun startImporterService(anActivity: CACompatActivity, contactNumber: String, importType: ImportType,
                                 fileasString: String, uriString: String, lineNickname: String?) {

            // The lambda captures the text and the contact data. The Unit at its end gives it the
            // () -> Unit type that the dialogs expect.
            val tmpFunc = {
                val service = Intent(anActivity, WhatsappService::class.java)
                val data = fileasString.toByteArray()
                if (data.size * 2 < 1_000_000) {
                    // The test uses twice the UTF-8 byte length. For example, 400,000 bytes gives
                    // 800,000, so the text goes in the extra. 600,000 bytes gives 1,200,000, so it
                    // goes to DataHolder and stays out of the Intent.
                    service.putExtra("messageTxt", fileasString)
                } else {
                    // DataHolder keeps only one string, and getData clears it after one read.
                    DataHolder.setData(fileasString)
                }
                service.putExtra("contactNumber", contactNumber)
                service.putExtra("importType", importType.str)
                service.putExtra("nickName", lineNickname ?: "")
                anActivity.startService(service)
                Unit
            }

            when (importType) {
                ImportType.WhatsApp -> {
                    // An empty number is reported as a group-chat error and no dialog opens.
                    if (contactNumber.isNotEmpty()) {
                        val contactName = getContactNameWhatsapp(anActivity, contactNumber)
                        // If no contact name is found, nothing is shown and the import does not
                        // start.
                        if (contactName != null)
                            // Cancel does nothing, so the WhatsApp flow just ends.
                            showConfirmDialogWhatsapp(anActivity, contactName, ImportType.WhatsApp, tmpFunc) { Unit }
                    } else {
                        fSnackI(anActivity,anActivity.getString(com.zenrilor.R.string.whatsapp_error_groups))
                    }
                }
                ImportType.LINE -> {
                    val contactName = getContactNameWhatsapp(anActivity, contactNumber)
                    if (contactName == null)
                        // If no contact name is found, the LINE flow ends here without any
                        // message.
                        return

                    // The negative button opens the contact picker so the user can assign a
                    // different contact.
                    showConfirmDialogLINE(anActivity, contactName, contactNumber, lineNickname ?: "", tmpFunc) {
                        startContactActivityForSelection(anActivity, uriString)
                        Unit
                    }
                }
            }
        }

        /**
         * Shows the stored nickname in the title and the contact's name and number in the message.
         * Confirm runs the import, and the select-contacts button runs the given alternative.
         */
        private fun showConfirmDialogLINE(pContext: CACompatActivity, contactName: String, contactNumberStripped: String,
                                          lineNickname: String, positiveAction: () -> Unit, negativeAction: () -> Unit) {
            val dialog = CADialog()
            dialog.setContext(pContext).setTitle(String.format(pContext.getString(com.zenrilor.R.string.confirm_contact_dialog_title), lineNickname))
                    .setMessage("$contactName  $contactNumberStripped")
                    .setPositiveButton(com.zenrilor.R.string.confirm) {
                        positiveAction()
                    }
                    .setNegativeButton(com.zenrilor.R.string.select_contacts) {
                        negativeAction()
                    }.show()

        }

        /**
         * The title follows the import type, and the message includes the contact name. The shown
         * code calls it only with WhatsApp.
         */
        private fun showConfirmDialogWhatsapp(pContext: CACompatActivity, contactName: String, importType: ImportType, positiveAction: () -> Unit, negativeAction: () -> Unit) {
            val dialog = CADialog()
            val title = when (importType) {
                ImportType.WhatsApp -> pContext.getString(com.zenrilor.R.string.import_whatsapp_conversation_title)
                ImportType.LINE -> pContext.getString(com.zenrilor.R.string.import_line_conversation_title)
            }
            dialog.setContext(pContext).setTitle(title)
                    .setMessage(String.format(pContext.getString(com.zenrilor.R.string
                            .want_import_messages_from_chat_with_name), contactName))
                    .setPositiveButton(com.zenrilor.R.string.yes) {
                        positiveAction()
                    }
                    .setNegativeButton(com.zenrilor.R.string.cancel) {
                        negativeAction()
                    }.show()
        }


        /**
         * Saves the URI in the view model, then opens a dialog that cannot be dismissed by an
         * outside touch. Its OK button launches the phone picker with request code 1, which
         * onActivityResult matches.
         */
        fun startContactActivityForSelection(anActivity: CACompatActivity, uriString: String) {
            ViewModelProvider(anActivity).get(MyViewModel::class.java).tmpUri.postValue(uriString)
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

            CADialog().setContext(anActivity).setTitle(R.string.select_contacts).setMessage(R.string.select_a_contact_for_line)
                    .setPositiveButton(com.zenrilor.R.string.ok) {
                        ActivityCompat.startActivityForResult(anActivity, intent, 1, null)
                    }.setCancelOnTouchOutside(false).show()
        }
    }

    /**
     * Handles only a successful result for request code 1. The picked row gives a number and a
     * display name, and these lead to the nickname dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val model = ViewModelProvider(this).get(MyViewModel::class.java)
        // Check if ok button was clicked in the contact picker and hopefully a LINE contact was selected
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Get the URI and query the content provider for the phone number
            val contactUri = data!!.data
            var cur: Cursor? = null
            // All columns of the picked row are queried
            val projection: Array<String>? = null
            // A result without a data URI leaves the cursor null, so nothing more happens.
            if (contactUri != null) {
                cur = this.contentResolver.query(contactUri, projection, null, null, null)
            }

            // If the cursor returned is valid, get the phone number
            if (cur != null && cur.moveToFirst()) {
                val numberIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val numberIndexName = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                val number = cur.getString(numberIndex)
                val name = cur.getString(numberIndexName)
                // Our operation continues only if a phone number was returned
                number?.let {
                    // The picked number is stripped and formatted the same way as the WhatsApp
                    // number before it is stored as the match.
                    val contactNumberStripped = PhoneNumberUtils.stripSeparators(it)
                    val contactNumberOptional = Utils.getExactFormattedPhoneNumber(contactNumberStripped, this)
                    // These are the two participants stored by detectImportType's LINE branch. If
                    // they are gone, the value is cleared and no dialog opens.
                    val twoLineNicknameToneIds = model.detectedParticipants.value
                    if (twoLineNicknameToneIds != null) {
                        val intent = intent
                        // The activity's current intent is used, and onNewIntent replaces it, so
                        // the file text comes from the latest share.
                        showPickLINENicknameForContactDialog(this, intent, name,
                                contactNumberOptional, arrayOf(twoLineNicknameToneIds.first, twoLineNicknameToneIds.second))
                    } else {
                        // not supposed to happen
                        model.detectedParticipants.value = null
                    }

                }
            }

            // The cursor is closed whether or not a row was read.
            cur?.close()

        }
    }

    /**
     * When the activity gets a new share, its intent is replaced so later reads use the new clip
     * data. Detection runs only when clip data is present.
     */
    override fun onNewIntent(pIntent: Intent?) {
        super.onNewIntent(pIntent)
        if (pIntent != null) {
            intent = pIntent
            if (pIntent.clipData != null)
                detectImportType(this, pIntent)
        }
    }


    /**
     * Sticky, so a result posted while the activity was stopped is shown when it registers again.
     * An error also resets the service's region flag.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onWhatsAppEvent(anEvent: WhatsAppImportEvent) {
        Log.d(TAG, "pollReceivedEvent")
        if (anEvent.isError) {
            fSnackI(this,String.format(getString(com.zenrilor.R.string.we_have_detected_a_non_supported_region)))
            WhatsappService.setNonSupportedRegionError(false)
        } else if (anEvent.eventImportType == ImportType.WhatsApp) {
            fSnackI(this,String.format(getString(com.zenrilor.R.string.imported_whatsapp_messages_from_contactname),
                    anEvent.numberOfMessages, anEvent.contactName))

        } else {
            fSnackI(this,String.format(getString(com.zenrilor.R.string.imported_line_messages_from_contactname),
                    anEvent.numberOfMessages, anEvent.contactName))
        }
        // Removing the sticky event keeps the same result from being shown again at the next
        // registration.
        evBus.removeStickyEvent(anEvent.javaClass)
    }

    /**
     * Turns the progress dialog on and hands the URI and text to the database lookup. The start
     * event is then removed so it runs only once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onStartLINEImportEvent(anEvent: StartLINEImportEvent) {
        Log.i(TAG, "onStartLINEImportEvent")
        evBus.post(ProgressDialogToggle(ToggleType.ON))
        val anActivity = anEvent.anActivity
        val anIntent = anEvent.anIntent
        val uriString = anIntent.clipData!!.getItemAt(0).uri.toString()
        val fileasString = anEvent.fileAsString
        evBus.postSticky(DBGetPhoneNumberEvent(anActivity, uriString, fileasString))
        evBus.removeStickyEvent(StartLINEImportEvent::class.java)
    }

    /**
     * Not sticky, so a toggle posted while the activity is unregistered is lost.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onprogressDialogToggle(anEvent: ProgressDialogToggle) {
        Log.i(TAG, "onprogressDialogToggle")
        when (anEvent.toggleType) {
            ToggleType.ON -> progressDialog?.show()
            ToggleType.OFF -> progressDialog?.dismiss()
        }
    }

    /**
     * Runs on an ASYNC bus thread so the database read stays off the main thread. Both outcomes
     * remove the sticky event so the lookup does not repeat at the next registration.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC, sticky = true)
    fun onDBGetPhoneNumberEvent(anEvent: DBGetPhoneNumberEvent) {
        Log.i(TAG, "onDBGetPhoneNumberEvent")
        var matchedContactDB: String? = null
        var lineNicknameDB: String? = null
        val contactPhoneNumberStripped: String
        val db = LineContactMatchDatabase.getDatabase(anEvent.anActivity)
        if (db != null) {
            matchedContactDB = db.lineContactMatchDao()?.getPhoneNumber(anEvent.uriString)
            lineNicknameDB = db.lineContactMatchDao()?.getLineNickname(anEvent.uriString)
        }
        // The database is closed once both lookups are done, or skipped when getDatabase returned
        // null.
        db?.close()
        // If a match was found, the import runs with the stored contact and nickname. If not, a
        // sticky event hands over to the contact picker on the main thread.
        if (matchedContactDB != null) {
            contactPhoneNumberStripped = PhoneNumberUtils.stripSeparators(matchedContactDB)
            val contactPhoneNumberFormatted = Utils.getExactFormattedPhoneNumber(contactPhoneNumberStripped, anEvent.anActivity)
            Log.i(TAG, "contactNumberLINE: $contactPhoneNumberFormatted")
            evBus.post(ProgressDialogToggle(ToggleType.OFF))
            // The confirm dialog must be shown from the UI thread, because this handler runs on a
            // background thread.
            anEvent.anActivity.runOnUiThread {
                startImporterService(anEvent.anActivity, contactPhoneNumberFormatted, ImportType.LINE,
                        anEvent.fileAsString, anEvent.uriString, lineNicknameDB)
            }
            evBus.removeStickyEvent(DBGetPhoneNumberEvent::class.java)
        } else {
            evBus.postSticky(PickLINEContactEvent(anEvent.anActivity, anEvent.uriString))
            evBus.removeStickyEvent(DBGetPhoneNumberEvent::class.java)
        }
    }

    /**
     * Dismisses the progress dialog and asks the user to pick the contact for this LINE URI, then
     * removes the sticky event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPickLINEContact(anEvent: PickLINEContactEvent) {
        Log.i(TAG, "onPickLINEContactEvent")
        evBus.post(ProgressDialogToggle(ToggleType.OFF))
        startContactActivityForSelection(anEvent.anActivity, anEvent.uriString)
        evBus.removeStickyEvent(PickLINEContactEvent::class.java)

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onVerifyLINEContactEvent(anEvent: VerifyLINEContactEvent) {
        Log.i(TAG, "onVerifyLINEContactEvent")
        throw NullPointerException()
    }

    /**
     * After this, handlers no longer receive events. Sticky ones wait until onStart registers
     * again.
     */
    override fun onStop() {
        Log.d(TAG, "onStopped")
        EventBus.getDefault().unregister(this)
        Log.d(TAG, "Event Bus Unregistered")
        super.onStop()
    }

    /**
     * Registering delivers any pending sticky events at once, so an import result or a pending
     * LINE step continues when the activity returns.
     */
    override fun onStart() {
        Log.d(TAG, "onStarted")
        EventBus.getDefault().register(this)
        Log.d(TAG, "Event Bus Registered")
        super.onStart()
    }



    /**
     * A singleton enum that passes a large text to the service inside the process when the text is
     * too big for an Intent extra.
     */
    enum class DataHolder {

        INSTANCE;

        private var mObjectString: String? = null

        companion object {

            /**
             * Checks for a pending text without consuming it.
             */
            fun hasData(): Boolean {
                return INSTANCE.mObjectString != null
            }


            /**
             * Returns the text and clears it, so a second call returns null.
             */
            fun getData(): String? {
                val res = INSTANCE.mObjectString
                INSTANCE.mObjectString = null // single get
                return res
            }

            /**
             * Overwrites any text that has not been read yet.
             */
            fun setData(objectString: String?) {
                INSTANCE.mObjectString = objectString
            }
        }
    }
}
