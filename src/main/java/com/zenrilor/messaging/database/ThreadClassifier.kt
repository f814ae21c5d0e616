/*
 * Runs thread classification (ContactsDatabase.establishThreads) at most once per process on a
 * background thread, with MessagingApp.isClassifyingThreads set to true while the work is pending.
 * After the first run, a Contact update listener and a 10-second main-thread timer race for one
 * shared atomic flag. If the contact update wins, a second classification runs, then the busy flag
 * is cleared and a sticky ThreadsReclassifiedEvent is posted. If the timer wins, the flag is
 * cleared and the event is posted without a second run. classifyIfNeeded gates the whole flow on
 * the READ_SMS permission.
 */
package com.zenrilor.messaging.database

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.crushh.events.ThreadsReclassifiedEvent
import com.zenrilor.messaging.data.Contact

import java.util.concurrent.atomic.AtomicBoolean

import org.greenrobot.eventbus.EventBus

object ThreadClassifier {

    /**
     * Nothing here ever resets this flag, so once classify has passed its check, every later call
     * in the same process returns early.
     */
    private val hasExecuted = AtomicBoolean(false)

    /**
     * Classifies threads once per process, then runs a second pass on the
     * first contact update (or falls back after a timeout).
     */
    fun classify(context: Context) {
        // getAndSet checks and claims in one atomic step, so of two concurrent callers only the
        // first proceeds.
        if (hasExecuted.getAndSet(true)) {
            Log.d("MEI_CLASSIFY", "classify() already executed, skipping")
            return
        }
        Log.d("MEI_CLASSIFY", "classify() called")

        // This flag is cleared only in the second run's finally block or by the fallback timer.
        MessagingApp.isClassifyingThreads = true

        Thread {
            Log.d("MEI_CLASSIFY", "FIRST RUN started")
            try {
                // A failure here is recorded and swallowed, so the listener and the timer are
                // still set up and the busy flag still gets cleared later.
                ContactsDatabase(context).establishThreads()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            Log.d("MEI_CLASSIFY", "FIRST RUN finished — registering Contact.UpdateListener")

            // Shared by the listener and the timer. Whichever wins compareAndSet does the cleanup
            // and posts the event, so the event is posted once.
            val reclassified = AtomicBoolean(false)
            val listener = object : Contact.UpdateListener {
                override fun onUpdate(updated: Contact?) {
                    Log.d("MEI_CLASSIFY", "Contact.onUpdate fired reclassified=${reclassified.get()}")
                    // Later updates, or ones arriving after the timer has won, fail this check and
                    // do nothing.
                    if (reclassified.compareAndSet(false, true)) {
                        Contact.removeListener(this)
                        Thread {
                            Log.d("MEI_CLASSIFY", "SECOND RUN started")
                            try {
                                ContactsDatabase(context).establishThreads()
                            } catch (e: Exception) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            } finally {
                                Log.d("MEI_CLASSIFY", "SECOND RUN finished — posting sticky ThreadsReclassifiedEvent")
                                MessagingApp.isClassifyingThreads = false
                                Log.d("MEI_CLASSIFY", "SECOND RUN: isClassifyingThreads set to FALSE")
                                // Sticky, so subscribers that register after this point still
                                // receive the event.
                                EventBus.getDefault().postSticky(ThreadsReclassifiedEvent())
                            }
                        }.start()
                    }
                }
            }
            // The listener is registered only after the first run, so contact updates during that
            // run do not trigger the second run.
            Contact.addListener(listener)

            // Fallback: after 10 seconds, if no second run has happened yet, post the sticky event ourselves.
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs on the main looper 10,000 ms after the first run has finished.
                Log.d("MEI_CLASSIFY", "Fallback timer fired reclassified=${reclassified.get()}")
                if (reclassified.compareAndSet(false, true)) {
                    // Removing the listener here stops a later contact update from starting a
                    // second run after the event has already been posted.
                    Contact.removeListener(listener)
                    Log.d("MEI_CLASSIFY", "Fallback: posting sticky ThreadsReclassifiedEvent without 2nd run")
                    MessagingApp.isClassifyingThreads = false
                    Log.d("MEI_CLASSIFY", "Fallback: isClassifyingThreads set to FALSE")
                    EventBus.getDefault().postSticky(ThreadsReclassifiedEvent())
                }
            }, 10_000L)
        }.start()
    }

    /**
     * Runs [classify] once the SMS read permission is granted and it has not run yet.
     */
    fun classifyIfNeeded(context: Context) {
        val hasPermissions = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_SMS
        ) == PackageManager.PERMISSION_GRANTED
        Log.d("MEI_CLASSIFY", "classifyIfNeeded() called - hasPermissions=$hasPermissions, hasExecuted=${hasExecuted.get()}")
        // Both checks are needed: a missing permission skips classification for now, so a later
        // call can still start it once the permission is granted.
        if (!hasExecuted.get() && hasPermissions) {
            Log.d("MEI_CLASSIFY", "classifyIfNeeded() - permissions granted and not executed yet, calling classify()")
            classify(context)
        }
    }
}
