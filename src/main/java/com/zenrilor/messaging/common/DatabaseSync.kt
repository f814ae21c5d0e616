package com.zenrilor.messaging.common

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The class registers a progress listener with the shared sync jobs. Those jobs copy SMS/MMS
 * conversations and contacts into DataSource in two packs.
 */
class DatabaseSync(listener: ProgressUpdateListener) {

    companion object {
        private var isRunning = false // Flag to track the background job's state

        fun isRunning() = isRunning

        fun setRunning(running: Boolean) {
            isRunning = running
        }

        private val TAG = DatabaseSync::class.java.simpleName

        /**
         * This set is shared by all instances. setListener and removeListener add or remove the
         * listener passed to that instance's constructor, on the main thread, while the sync
         * thread walks the set.
         */
        private var mListeners = CopyOnWriteArraySet<ProgressUpdateListener>()

        /**
         * Starts the database synchronization process in a background thread.
         * Queries SMS/MMS conversations and contacts and inserts them into the database.
         * Ensures the process runs only once and handles permissions for messaging.
         */
        fun startDatabaseSync(context: Context) {
            // The first pack and the second pack share this flag, so only one of them runs at a
            // time. A call made while either one is running does nothing.
            if (isRunning()) return
            setRunning(true)

            // Start a background thread for synchronization
            val thread = Thread {
                try {
                // The context must be an Activity, because the cast happens on the background
                // thread.
                val permissions = Permissions(WeakReference(context as Activity))
                if (!(Utils.isDefaultSmsApp(context) && permissions.hasAllPermissionsForMessaging(
                        context
                    ))
                ) {
                    // The flag is cleared before returning, so a later call can try again once the
                    // app is the default SMS app and has the messaging permissions.
                    setRunning(false)
                    return@Thread
                }
                Log.d(TAG, "Database Sync Started")
                val start = DateFormatter.now()
                val db = DataSource
                mListeners.forEach {
                    it.onProgressUpdate(10)
                }
                val conversations = SmsMmsUtils.queryConversations(context, mListeners)
                val end = DateFormatter.now()
                val totalTime = end - start
                Log.d(TAG, "load took $totalTime ms")

                // Start timing for inserting conversations (first pack)
                val insertStart = DateFormatter.now()

                // Insert the first pack conversations into the database
                if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    // Track first-pack totals and callbacks
                    MessagingApp.firstPackTotal = conversations.size
                    MessagingApp.firstPackProgress.set(0)
                    MessagingApp.isFirstPackRunning = true

                    // A failed insert is retried once, after ensureActionable. If the retry also
                    // throws, the exception leaves the thread and the lines below do not run.
                    try {
                        db.insertConversations(conversations, context, mListeners)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        db.ensureActionable(context)
                        db.insertConversations(conversations, context, mListeners)
                    }

                    // First-pack done: every listener hears of it (the lists reload, the stream
                    // loads; the first onDone marks the copy made)
                    MessagingApp.isFirstPackRunning = false
                    mListeners.forEach { it.onDone() }
                    Log.d(TAG, "Database Sync Finished")
                }

                val insertEnd = DateFormatter.now()
                val insertTime = insertEnd - insertStart
                Log.d(TAG, "load took $insertTime ms")

                // Insert contacts if not yet done
                if (!CAPreferences.getBoolean(CAPreference.IS_DB_CONTACT_SYNCED)) {
                    Log.d(TAG, "Database Contact Sync Started")

                    // Query and combine individual contacts and group contacts
                    val contacts =
                        ContactUtils.queryContacts(context, db).toMutableList()
                    val groupContacts =
                        ContactUtils.queryContactGroups(context).map {
                            it.toContact()
                        }
                    // Group contacts are turned into Contact objects and added to the same list,
                    // so a single insertContacts call stores both kinds.
                    contacts.addAll(groupContacts)
                    db.insertContacts(context, contacts, null)
                    // The contact flag is set only after insertContacts returns, so a failed
                    // contact sync is attempted again on the next run.
                    CAPreferences.setBoolean(CAPreference.IS_DB_CONTACT_SYNCED, true)
                    val contactSyncEnd = DateFormatter.now()
                    // This is measured from insertStart, so the time includes the conversation
                    // insert as well as the contact sync.
                    val contactSyncTime = contactSyncEnd - insertStart
                    Log.d(TAG, "load took $contactSyncTime ms")
                    Log.d(TAG, "Database Contact Sync Finished")
                }
                // The flag is cleared before startSecondPack because that method returns at once
                // while the flag is set.
                setRunning(false)

                // Start second pack in background
                startSecondPack(context)
                } catch (e: Throwable) {
                    setRunning(false)
                    throw e
                }
            }
            thread.start()
        }

        /**
         * Starts the second pack of SMS/MMS conversations synchronization.
         * Runs after the first pack, syncing conversations from index 250 to 1000.
         */
        fun startSecondPack(context: Context) {
            // The second pack runs only after IS_DATABASE_SYNCED is true and while no other pack
            // is running.
            if (isRunning() || !CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) return
            setRunning(true)

            // Reset progress counters for the second pack
            MessagingApp.secondPackProgress.set(0)
            MessagingApp.secondPackTotal = 0
            val thread = Thread {
                try {
                    if (!(Utils.isDefaultSmsApp(context) && Permissions.hasAllPermissionsForMessaging(
                            context
                        ))
                    ) {
                        // This return still runs the finally block, which clears the running flag.
                        return@Thread
                    }
                    // SECOND PACK: conversations from index 250..1000
                    if (!CAPreferences.getBoolean(CAPreference.SECOND_BATCH_DONE)) {
                        MessagingApp.isSecondPackRunning = true
                        Log.d(TAG, "Database Sync Second Started")
                        val db = DataSource
                        // This queries conversations from index 250 to 1000, following the first
                        // pack.
                        val secondPack = SmsMmsUtils.queryConversations(
                            context, mListeners, startIndex = 250, endIndex = 1000
                        )

                        // Ensure second-pack totals and callbacks
                        MessagingApp.secondPackTotal = secondPack.size
                        MessagingApp.secondPackProgress.set(0)

                        try {
                            db.insertConversations(secondPack, context, mListeners)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                            db.ensureActionable(context)
                            db.insertConversations(secondPack, context, mListeners)
                        }
                        Log.d(TAG, "Database Sync Second Finished")
                        // Mark that second batch has completed so we don't reprocess it.
                        CAPreferences.setBoolean(CAPreference.SECOND_BATCH_DONE, true)
                        MessagingApp.isSecondPackRunning = false
                    }
                    // This covers the case where IS_DB_CONTACT_SYNCED is still false when the
                    // second pack runs.
                    if (!CAPreferences.getBoolean(CAPreference.IS_DB_CONTACT_SYNCED)) {
                        Log.d(TAG, "Database Contact Sync Started")
                        val db = DataSource
                        val contacts =
                            ContactUtils.queryContacts(context, db).toMutableList()
                        val groupContacts =
                            ContactUtils.queryContactGroups(context).map {
                                it.toContact()
                            }
                        contacts.addAll(groupContacts)
                        db.insertContacts(context, contacts, null)
                        CAPreferences.setBoolean(CAPreference.IS_DB_CONTACT_SYNCED, true)
                        Log.d(TAG, "Database Contact Sync Finished")
                    }
                } finally {
                    // The finally block clears both flags on every exit path, including an early
                    // return or a thrown exception.
                    MessagingApp.isSecondPackRunning = false
                    setRunning(false)
                    Log.d("DatabaseSync", "Second pack done")
                }
            }
            thread.start()
        }
    }

    /**
     * The lazy value resolves to the constructor parameter of the same name.
     */
    private val listener: ProgressUpdateListener by lazy {
        listener
    }

    fun setListener() {
        if (listener != null) {
            mListeners.add(listener)
        }
    }

    fun removeListener() {
        if (listener != null) {
            mListeners.remove(listener)
        }
    }
}
