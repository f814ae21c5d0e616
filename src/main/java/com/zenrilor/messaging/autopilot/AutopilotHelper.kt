/*
 * Decides whether an incoming message should be sent to a remote autopilot endpoint, and helps
 * deliver, schedule or confirm the replies. maybeTriggger runs a chain of gates (feature flag,
 * per-thread enable flag, stored user ids, a one-minute repeat check). It then posts the message,
 * recent thread history, local time and optional calendar data as JSON on a background thread.
 * Replies can be sent at once by sendReply, put on an alarm after a random delay, or offered in a
 * notification with send and dismiss actions. Text sent by autopilot is recorded by hash so later
 * history builds can flag it. State lives in two in-memory maps and several SharedPreferences
 * files keyed by contact hash or thread id.
 */
package com.zenrilor.messaging.autopilot

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.klinker.android.send_message.Transaction
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.utils.DualSimUtils
import com.zenrilor.messaging.common.utils.EncryptUtils
import com.zenrilor.messaging.common.utils.TimeUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.Utils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import kotlin.text.Charsets
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Because this is a Kotlin object, both in-memory caches below are shared by every caller and
 * thread, and they are lost only when the process ends.
 */
object AutopilotHelper {

    /**
     * Maps a "contactHash|bodyHash" key to the last time that pair was seen; shouldTrigger prunes
     * stale entries on every call.
     */
    private val recentTriggers = ConcurrentHashMap<String, Long>()
    private const val DEDUP_WINDOW_MS = 60_000L

    // Suppresses a repeat of the same body from the same contact within the dedup window.
    @JvmStatic
    fun shouldTrigger(contactHash: String, body: String): Boolean {
        // The body is trimmed before hashing, so "hi " and "hi" from the same contact produce the
        // same key.
        val key = "${contactHash}|${body.trim().hashCode()}"
        val now = System.currentTimeMillis()
        // The timestamp is stored before the check, so a suppressed repeat still refreshes it.
        // Example: copies at 0s, 50s and 100s; the 50s copy is suppressed (50 < 60), and the 100s
        // copy is too, because its last value is now 50s.
        val last = recentTriggers.put(key, now)
        // Pruning runs after the put, and the fresh entry has age 0, so it is never removed here.
        recentTriggers.entries.removeAll { now - it.value > DEDUP_WINDOW_MS }
        // A pair seen for the first time (no previous value) always triggers.
        return last == null || (now - last) >= DEDUP_WINDOW_MS
    }

    /**
     * Caches each thread's autopilot_enabled flag, and entries are never refreshed here. Code that
     * changes that preference must call invalidateAutopilotEnabledCache, or this method keeps
     * returning the old value.
     */
    private val enabledCache = ConcurrentHashMap<Long, Boolean>()

    @JvmStatic
    fun isAutopilotEnabledForThread(context: Context, threadId: Long): Boolean {
        // Ids of zero or below are reported as disabled without reading preferences or touching
        // the cache.
        if (threadId <= 0L) return false
        enabledCache[threadId]?.let { return it }
        val enabled = ConversationPrefsHelper(context, threadId)
            .getBoolean("autopilot_enabled", false)
        // If another thread cached a value first, putIfAbsent returns that value, so concurrent
        // callers all get the same answer.
        return enabledCache.putIfAbsent(threadId, enabled) ?: enabled
    }

    private fun jakartaBaseUrl(): String {
        // Read from a string resource on each call; callJakarta strips any trailing slash before
        // appending the path.
        return MessagingApp.getApplication().getString(com.zenrilor.R.string.mei_api_base_url)
    }

    /**
     * Hashes only the first recipient number, so a group thread is identified by that one number.
     * Returns null when the thread has no numbers or when loading fails.
     */
    @JvmStatic
    fun contactHashForThread(context: Context, threadId: Long): String? {
        return try {
            val convo = Conversation.get(context, threadId, false)
            val number = convo.recipients.numbers.firstOrNull() ?: return null
            contactHashForNumber(number)
        } catch (e: Exception) {
            Log.e("AutopilotHelper", "contactHashForThread failed: ${e.message}")
            null
        }
    }

    /**
     * Checks the persisted hash-to-thread map first. On a miss it loads every thread and hashes
     * its first number until one matches, so the cost grows with the number of threads. The match
     * is stored so the next lookup skips the scan.
     */
    @JvmStatic
    fun threadIdForContactHash(context: Context, contactHash: String): Long? {
        // A missing entry reads as -1, and takeIf rejects it along with any other non-positive id.
        cachedThreadForContactHash(context, contactHash).takeIf { it > 0L }?.let {
            return it
        }

        return try {
            val cursor = context.contentResolver.query(
                Conversation.sAllThreadsUri,
                Conversation.ALL_THREADS_PROJECTION,
                null,
                null,
                null
            ) ?: return null

            // use closes the cursor even when the loop returns early with a match.
            cursor.use {
                while (it.moveToNext()) {
                    // Takes column 0 of ALL_THREADS_PROJECTION as the thread id.
                    val threadId = it.getLong(0)
                    if (contactHashForThread(context, threadId) == contactHash) {
                        rememberContactThread(context, contactHash, threadId)
                        return threadId
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e("AutopilotHelper", "threadIdForContactHash failed: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun contactHashForNumber(number: String): String? {
        // Normalises to national format with the device country code, so numbers with and without
        // the country prefix hash alike. If formatting yields null, the raw number is hashed
        // instead.
        val normalised = CrushhUtils.formatNumberToNational(
            number,
            MessagingApp.getApplication().deviceCountryCode
        ) ?: number
        return EncryptUtils.hashThis(normalised)
    }

    @JvmStatic
    fun rememberContactThread(context: Context, contactHash: String?, threadId: Long) {
        // Null or empty hashes and ids of zero or below are ignored. A later call for the same
        // hash overwrites the stored thread; apply writes asynchronously.
        if (contactHash.isNullOrEmpty() || threadId <= 0L) return
        context.getSharedPreferences(
            "autopilot_hash_thread_map",
            Context.MODE_PRIVATE
        ).edit().putLong(contactHash, threadId).apply()
    }

    private fun cachedThreadForContactHash(context: Context, contactHash: String): Long {
        return context.getSharedPreferences(
            "autopilot_hash_thread_map",
            Context.MODE_PRIVATE
        ).getLong(contactHash, -1L)
    }

    @JvmStatic
    fun maybeTriggger(context: Context, address: String, bodyRaw: String, threadId: Long) {
        // Removes every occurrence of the "[Data Messaging]" marker, then trims, so a message that
        // held only the marker stops here.
        val body = bodyRaw.replace("[Data Messaging]", "").trim()
        if (body.isBlank()) return
        if (!CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) return

        val resolvedThread = Utils.getOrCreateThreadId(context, address)
        // Reads the preference directly rather than through enabledCache, so a stale cache entry
        // cannot affect triggering.
        if (!ConversationPrefsHelper(context, resolvedThread).getBoolean("autopilot_enabled", false)) return

        val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID) ?: return
        val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID) ?: return
        // Both stored ids must be present and non-empty, or the trigger is dropped without
        // logging.
        if (hashedUserId.isEmpty() || encryptedUserId.isEmpty()) return

        val contactHash = contactHashForNumber(address) ?: return
        // The repeat check runs after all configuration gates, so a message rejected earlier never
        // takes a dedup slot.
        if (!shouldTrigger(contactHash, body)) {
            Log.d("AutopilotHelper", "duplicate trigger suppressed for contact=$contactHash")
            return
        }

        // Records hash to thread before the network call, so threadIdForContactHash can later
        // resolve this contact without scanning.
        rememberContactThread(context, contactHash, resolvedThread)
        AiAnalytics.log(context, "autopilot_triggered")

        // HttpURLConnection cannot run on the Android main thread, so the call gets its own
        // thread. Any failure is logged and dropped without a retry.
        Thread({
            try {
                callJakarta(context, hashedUserId, encryptedUserId, contactHash, resolvedThread, body)
            } catch (e: Exception) {
                Log.e("AutopilotHelper", "trigger failed: ${e.message}")
            }
        }, "AutopilotTrigger").start()
    }

    private fun currentLocalTimeIso(): String {
        return try {
            OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        } catch (e: Exception) {
            Log.e("AutopilotHelper", "currentLocalTimeIso failed: ${e.message}")
            ""
        }
    }

    @JvmStatic
    fun invalidateAutopilotEnabledCache(threadId: Long) {
        enabledCache.remove(threadId)
    }

    /**
     * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
     */
    private val AUTOPILOT_MARKS_ROW_TTL_MS = 14L * 24 * 60 * 60 * 1000L

    /**
     * Serialises the read-modify-write of the marks JSON between markAutopilotSend and
     * isAutopilotMessage within this process.
     */
    private val marksLock = Any()

    // Records the hash of a reply sent by autopilot so it can be recognised later in history.
    @JvmStatic
    fun markAutopilotSend(context: Context, body: String) {
        val text = body.trim()
        if (text.isEmpty()) return
        synchronized(marksLock) {
            try {
                val prefs = context.getSharedPreferences(
                    "autopilot_sent_marks",
                    Context.MODE_PRIVATE
                )
                val now = System.currentTimeMillis()
                val existing = JSONArray(prefs.getString("marks", "[]") ?: "[]")
                val kept = JSONArray()
                for (i in 0 until existing.length()) {
                    val e = existing.optJSONObject(i) ?: continue
                    // A row without "t" reads as 0, so its age exceeds the TTL and it is dropped.
                    if (now - e.optLong("t") < AUTOPILOT_MARKS_ROW_TTL_MS) kept.put(e)
                }
                kept.put(
                    JSONObject()
                        .put("h", text.hashCode())
                        .put("t", now)
                )
                // Rows are appended in time order, so removing index 0 drops the oldest rows until
                // 400 remain.
                while (kept.length() > 400) kept.remove(0)
                prefs.edit().putString("marks", kept.toString()).apply()
            } catch (e: Exception) {
                // On a parse or storage error the new mark is lost, and the message will not later
                // be flagged as autopilot.
                Log.e("AutopilotHelper", "markAutopilotSend failed: ${e.message}")
            }
        }
    }

    @JvmStatic
    fun isAutopilotMessage(context: Context, body: String?, ts: Long): Boolean {
        val text = body?.trim().orEmpty()
        // A null or blank body never matches.
        if (text.isEmpty()) return false
        synchronized(marksLock) {
            return try {
                val prefs = context.getSharedPreferences(
                    "autopilot_sent_marks",
                    Context.MODE_PRIVATE
                )
                val arr = JSONArray(prefs.getString("marks", "[]") ?: "[]")
                val h = text.hashCode()
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    if (e.optInt("h") == h && Math.abs(e.optLong("t") - ts) < 15L * 60 * 1000) {
                        return true
                    }
                }
                false
            } catch (e: Exception) {
                // Unreadable stored marks count as no match rather than an error.
                false
            }
        }
    }

    private fun buildHistoryJson(context: Context, threadId: Long, incoming: String): JSONArray {
        val arr = JSONArray()
        try {
            val incomingTrim = incoming.trim()
            // Results are sorted by timestamp so the array runs oldest to newest and the last row
            // is the newest.
            val messages = DataSource.getMessages(
                context,
                threadId,
                40,
            ).sortedBy { it.timestamp }
            data class Row(val isMe: Boolean, val body: String, val ts: Long)
            val rows = messages.map { row ->
                Row(row.isOutgoingMessage, row.data?.trim().orEmpty(), row.timestamp)
            }.filter { it.body.isNotEmpty() }.toMutableList()
            // The incoming message may already be stored; drop it so it is not sent twice.
            if (rows.isNotEmpty()) {
                // Only the newest row is compared, and only when it is incoming and equal to the
                // trimmed incoming text; older identical messages are kept.
                val tail = rows[rows.size - 1]
                if (!tail.isMe && tail.body == incomingTrim) {
                    rows.removeAt(rows.size - 1)
                }
            }
            for (msg in rows) {
                val obj = JSONObject()
                // Outgoing rows become "assistant" and incoming rows "user". Outgoing rows matched
                // by isAutopilotMessage also get autopilot=true.
                obj.put("role", if (msg.isMe) "assistant" else "user")
                obj.put("content", msg.body)
                if (msg.isMe && isAutopilotMessage(context, msg.body, msg.ts)) {
                    obj.put("autopilot", true)
                }
                arr.put(obj)
            }
        } catch (e: Exception) {
            // Whatever rows were built before the failure are still returned, possibly none, so
            // the request goes out with partial history.
            Log.e("AutopilotHelper", "buildHistoryJson failed: ${e.message}")
        }
        return arr
    }

    private fun buildCalendarPayload(context: Context, threadId: Long, contactHash: String?): JSONObject? {
        return try {
            val prefs = ConversationPrefsHelper(context, threadId)
            val goal = prefs.getString("autopilot_goal", "") ?: ""
            // Calendar data is attached only when the thread's goal is exactly "schedule_meeting".
            if (goal != "schedule_meeting") return null
            val durationMinutes =
                (prefs.getString("autopilot_sched_duration", "30") ?: "30").toIntOrNull() ?: 30
            val hoursStart = prefs.getInt("autopilot_hours_start", 540)
            val hoursEnd = prefs.getInt("autopilot_hours_end", 1080)
            AutopilotCalendar.buildPayload(
                context,
                contactHash,
                durationMinutes,
                hoursStart,
                hoursEnd
            )
        } catch (e: Exception) {
            // Any failure returns null, and callJakarta then omits the "calendar" field.
            Log.e("AutopilotHelper", "buildCalendarPayload failed: ${e.message}")
            null
        }
    }

    /**
     * Sends the request but does not deliver a reply: the response body is only logged. Connection
     * and write errors propagate to the catch in maybeTriggger. The finally block disconnects
     * whether the call succeeds or fails.
     */
    private fun callJakarta(
        context: Context,
        hashedUser: String,
        encryptedUser: String,
        contactHash: String,
        threadId: Long,
        incomingMessage: String
    ) {
        val url = URL(
            "${jakartaBaseUrl().trimEnd('/')}/api/v2/quick/autopilot-reply" +
                "?hashed_user_id=${URLEncoder.encode(hashedUser, "UTF-8")}" +
                "&encrypted_user_id=${URLEncoder.encode(encryptedUser, "UTF-8")}"
        )

        val requestBody = JSONObject().apply {
            put("contact_hash", contactHash)
            put("incoming_message", incomingMessage)
            put("messages", buildHistoryJson(context, threadId, incomingMessage))
            put("user_local_time", currentLocalTimeIso())
            val calendar = buildCalendarPayload(context, threadId, contactHash)
            if (calendar != null) put("calendar", calendar)
        }.toString().toByteArray(Charsets.UTF_8)

        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Connect gives up after 10 s and each read after 35 s; either timeout throws into
                // the caller's catch.
                connectTimeout = 10_000
                readTimeout = 35_000
                doOutput = true
                setFixedLengthStreamingMode(requestBody.size)
            }
            connection.outputStream.use { it.write(requestBody) }
            val code = connection.responseCode
            // Non-2xx responses are read from errorStream, which can be null; the safe-call chain
            // then yields an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            Log.d("AutopilotHelper", "Jakarta responded $code for contact=$contactHash body=$body")
        } finally {
            connection.disconnect()
        }
    }

    @JvmStatic
    fun sendReply(context: Context, threadId: Long, replyText: String, generatedByAutopilot: Boolean = false) {
        if (replyText.isBlank() || threadId <= 0) return
        if (generatedByAutopilot) markAutopilotSend(context, replyText)

        // Building and sending the message run on the main looper. The local database copy is made
        // on a separate thread below.
        Handler(Looper.getMainLooper()).post {
            try {
                val conversation = Conversation.get(context, threadId, true)
                val recipients = conversation.recipients.numbers
                // Strips separators from each number in the recipients array before it is passed
                // to the outgoing message.
                for (i in recipients.indices) recipients[i] = PhoneNumberUtils.stripSeparators(recipients[i])
                val message = com.klinker.android.send_message.Message(replyText, recipients)
                val userInfo = ContactsDatabase(context).getMyActiveUserInfo()
                val allMeiUsers = conversation.areAllMeiUsers(recipients)
                val allDmEnabled = conversation.allHaveDMEnabled(recipients)
                // The data route needs an active user, the feature flag, all recipients being Mei
                // users with DM enabled, and exactly one recipient. Any group reply gets type 0.
                val sendAsData = userInfo.activeUser == 1 &&
                    CAPreferences.getBoolean(CAPreference.CRUSHH_DATA_MESSAGE_FEATURE) &&
                    allMeiUsers &&
                    allDmEnabled &&
                    recipients.size == 1

                if (sendAsData) message.setType(2) else message.setType(0)

                val sendSettings = SmsHelper.getSendSettings(context)
                Transaction(context, sendSettings).sendNewMessage(message, threadId, null, null)
                Log.d("AutopilotHelper", "Autopilot reply sent to thread=$threadId")

                // The local copy is made only when IS_DATABASE_SYNCED is set, so unsynced installs
                // skip it entirely.
                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    Thread {
                        try {
                            // The type chosen above sets the stored label: 2 gives "rcs", anything
                            // else "sms".
                            val messageType = if (message.type == 2) "rcs" else "sms"
                            val localMessage = DataSource.getConversation(context, threadId)
                            val saved = Message().apply {
                                type = 2
                                read = true
                                seen = true
                                from = null
                                color = null
                                sentDeviceId = -1L
                                fromNumber = null
                                this.messageType = messageType
                                streamCards = ""
                                timestamp = TimeUtils.getNow()
                                data = replyText
                                mimeType = MimeType.TEXT_PLAIN
                            }
                            // With an existing local conversation, the message inherits its SIM
                            // subscription. Otherwise a conversation keyed by the thread id is
                            // created or updated, named with the recipient numbers joined by ", ".
                            if (localMessage != null) {
                                saved.conversationId = localMessage.id
                                // The SIM phone number is looked up only for a subscription id
                                // that is non-null and not -1; otherwise it stays null.
                                saved.simPhoneNumber = if (localMessage.simSubscriptionId == null) null else if (localMessage.simSubscriptionId != -1) DualSimUtils.getPhoneNumberFromSimSubscription(localMessage.simSubscriptionId!!) else null
                                saved.simSubscriptionId = localMessage.simSubscriptionId ?: -1
                                saved.simSubscriptionSlot = if (localMessage.simSubscriptionId != null && localMessage.simSubscriptionId != -1) SubscriptionUtils.getSlotForSubId(localMessage.simSubscriptionId!!) else -1
                                DataSource.insertMessage(context, saved, saved.conversationId)
                            } else {
                                saved.conversationId = threadId
                                saved.simSubscriptionId = -1
                                saved.simSubscriptionSlot = -1
                                DataSource.insertMessageUpdateOrCreateConvo(context, saved, saved.conversationId, conversation.recipients.formatNumbers(", "))
                            }
                            // A sticky post lets a conversation list that subscribes later still
                            // receive this latest update.
                            EventBus.getDefault().postSticky(UpdateConversationListEvent(saved.conversationId, replyText, true))
                        } catch (e: Exception) {
                            Log.e("AutopilotHelper", "sendReply DataSource insert failed: ${e.message}")
                        }
                    }.start()
                }
            } catch (e: Exception) {
                // Send failures are only logged; there is no retry, and any autopilot mark already
                // written stays.
                Log.e("AutopilotHelper", "sendReply failed: ${e.message}")
            }
        }
    }

    @JvmStatic
    fun setScheduledDelay(context: Context, contactHash: String, minMinutes: Int, maxMinutes: Int) {
        // No ordering or range check is done here; sendReplyDelayed orders and clamps the values
        // when it reads them.
        context.getSharedPreferences("autopilot_scheduled_delay", Context.MODE_PRIVATE).edit()
            .putInt("min_$contactHash", minMinutes)
            .putInt("max_$contactHash", maxMinutes)
            .apply()
    }

    @JvmStatic
    fun getScheduledDelayMinutes(context: Context, contactHash: String): Pair<Int, Int> {
        val prefs = context.getSharedPreferences("autopilot_scheduled_delay", Context.MODE_PRIVATE)
        // Contacts without a saved range default to 10 to 30 minutes.
        return prefs.getInt("min_$contactHash", 10) to prefs.getInt("max_$contactHash", 30)
    }

    // Schedules the reply at a random moment within the contact's configured delay range.
    @JvmStatic
    fun sendReplyDelayed(context: Context, threadId: Long, replyText: String, contactHash: String) {
        val (rawMin, rawMax) = getScheduledDelayMinutes(context, contactHash)
        // Orders and clamps the stored range. Examples: (20, 5) becomes 5..20; (7, 7) becomes
        // 7..8; (-3, -1) becomes 0..1.
        val minMinutes = minOf(rawMin, rawMax).coerceAtLeast(0)
        val maxMinutes = maxOf(rawMin, rawMax).coerceAtLeast(minMinutes + 1)

        // nextLong excludes the upper bound and needs it above the origin, which the clamp above
        // guarantees. With 10..30 the delay falls in [600,000, 1,800,000) ms.
        val delayMs = ThreadLocalRandom.current().nextLong(
            minMinutes * 60_000L,
            maxMinutes * 60_000L
        )

        val intent = Intent(context, AutopilotScheduledReceiver::class.java).apply {
            putExtra("thread_id", threadId)
            putExtra("reply_text", replyText)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
        // The request code depends only on the thread id. With FLAG_UPDATE_CURRENT, a second reply
        // for the same thread replaces the stored text, and the alarm set with the equal
        // PendingIntent replaces the earlier alarm.
        val pending = PendingIntent.getBroadcast(
            context,
            (threadId % Int.MAX_VALUE).toInt() + 9600,
            intent,
            flags
        )

        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP wakes the device. set() is inexact on current Android, so the broadcast can
        // arrive later than the computed time.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending)
        Log.d("AutopilotHelper", "Autopilot reply alarm set in ${delayMs / 60_000}min for thread=$threadId")
    }

    @JvmStatic
    fun showAskFirstNotification(context: Context, threadId: Long, replyText: String) {
        // Derived from the thread id, so each thread has one prompt, and a new reply for that
        // thread replaces the previous notification.
        val notifId = (threadId % Int.MAX_VALUE).toInt()

        // Only the send action carries the reply text; the dismiss intent carries only the thread
        // id.
        val sendIntent = Intent(context, AutopilotApproveReceiver::class.java).apply {
            action = "com.zenrilor.autopilot.APPROVE"
            putExtra("thread_id", threadId)
            putExtra("reply_text", replyText)
        }
        // The offsets 1000 and 2000 give the two actions distinct request codes, so neither
        // PendingIntent overwrites the other's extras.
        val sendPending = PendingIntent.getBroadcast(
            context, notifId + 1000, sendIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val dismissIntent = Intent(context, AutopilotApproveReceiver::class.java).apply {
            action = "com.zenrilor.autopilot.DISMISS"
            putExtra("thread_id", threadId)
        }
        val dismissPending = PendingIntent.getBroadcast(
            context, notifId + 2000, dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, "notifications_default")
            .setSmallIcon(com.zenrilor.R.drawable.ic_mei_notification)
            .setContentTitle(context.getString(com.zenrilor.R.string.autopilot_ask_first_title))
            .setContentText(replyText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(replyText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .addAction(com.zenrilor.R.drawable.ic_reply, context.getString(com.zenrilor.R.string.autopilot_send), sendPending)
            .addAction(0, context.getString(com.zenrilor.R.string.dismiss), dismissPending)
            .build()

        try {
            // A SecurityException from missing notification permission is caught and logged, so
            // the prompt is dropped without an error.
            NotificationManagerCompat.from(context).notify(notifId + 9400, notification)
        } catch (e: SecurityException) {
            Log.w("AutopilotHelper", "showAskFirstNotification: no POST_NOTIFICATIONS permission")
        }
    }

    /**
     * Checks are ordered by precedence: a non-blank result summary means CLOSED even when
     * disabled, then disabled, then outside hours. Next, any recognised server state wins, and the
     * negotiation check follows. Example: enabled, objective "business", focus "negotiate", no
     * params, 3 exchanges, no server state gives RESEARCHING.
     */
    fun inferStatus(
        enabled: Boolean,
        objective: String,
        objectiveParams: Map<String, String>?,
        exchangesUsed: Int,
        objectiveResult: Map<String, String>?,
        isOutsideActiveHours: Boolean,
        serverStateName: String? = null,
        focus: String? = null,
    ): AutopilotStatus {
        if (!objectiveResult?.get("summary").isNullOrBlank()) return AutopilotStatus.CLOSED
        if (!enabled) return AutopilotStatus.IDLE
        if (isOutsideActiveHours) return AutopilotStatus.PAUSED

        mapServerState(serverStateName)?.let { return it }

        // For "business" the focus decides the effective objective, and a null focus becomes "".
        val effective = if (objective == "business") focus.orEmpty() else objective
        if (effective == "negotiate_price" || effective == "negotiate") {
            val hasItems = !objectiveParams?.get("negotiate.items").isNullOrBlank()
            // A price range counts only when both min_price and max_price are non-blank.
            val hasRange = !objectiveParams?.get("min_price").isNullOrBlank() &&
                !objectiveParams?.get("max_price").isNullOrBlank()
            if (!hasItems && !hasRange) return AutopilotStatus.RESEARCHING
        }

        if (exchangesUsed > 0) return AutopilotStatus.NEGOTIATING
        return AutopilotStatus.IDLE
    }

    @JvmStatic
    fun persistPendingEvent(context: Context, threadId: Long, objectiveResultJson: String?) {
        if (threadId <= 0 || objectiveResultJson.isNullOrBlank()) return
        try {
            val parsed = JSONObject(objectiveResultJson)
            if (parsed.optString("kind") != "meeting") return
            if (parsed.optString("start_iso").isBlank()) return
            context.getSharedPreferences("autopilot_pending_events", Context.MODE_PRIVATE)
                .edit().putString(threadId.toString(), objectiveResultJson).apply()
        } catch (e: Exception) {
            Log.e("AutopilotHelper", "persistPendingEvent parse failed: ${e.message}")
        }
    }

    @JvmStatic
    fun getPendingEvent(context: Context, threadId: Long): JSONObject? {
        val raw = context.getSharedPreferences("autopilot_pending_events", Context.MODE_PRIVATE)
            .getString(threadId.toString(), null) ?: return null
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun clearPendingEvent(context: Context, threadId: Long) {
        if (threadId <= 0) return
        context.getSharedPreferences("autopilot_pending_events", Context.MODE_PRIVATE)
            .edit().remove(threadId.toString()).apply()
    }

    @JvmStatic
    fun shouldSendCloseMessage(context: Context, threadId: Long, dedupKey: String): Boolean {
        if (threadId <= 0 || dedupKey.isBlank()) return false
        val prefs = context.getSharedPreferences("autopilot_close_msg_sent", Context.MODE_PRIVATE)
        val key = threadId.toString()
        if (prefs.getString(key, null) == dedupKey) return false
        prefs.edit().putString(key, dedupKey).apply()
        return true
    }

    @JvmStatic
    fun scheduleWriteMode(context: Context, threadId: Long): String {
        return ConversationPrefsHelper(context, threadId)
            .getString("autopilot_sched_write_mode", "ask") ?: "ask"
    }

    @JvmStatic
    fun maybeWriteScheduledEvent(context: Context, threadId: Long) {
        // Writes only in "auto" mode and only for a pending event with a non-blank start_iso.
        if (threadId <= 0 || scheduleWriteMode(context, threadId) != "auto") return
        val event = getPendingEvent(context, threadId) ?: return
        val startIso = event.optString("start_iso")
        if (startIso.isBlank()) return
        // A blank title becomes null before it is passed to writeEvent.
        val title = event.optString("title").ifBlank { null }
        // Without calendar write permission nothing happens, and the pending event stays stored.
        if (AutopilotCalendar.hasWritePermission(context)) {
            // If the names cannot be loaded, null is passed as the contact name.
            val contactName = try {
                Conversation.get(context, threadId, true).recipients.formatNames(", ")
            } catch (e: Exception) {
                null
            }
            val written = AutopilotCalendar.writeEvent(
                context, startIso, event.optString("duration_min").toIntOrNull() ?: 30,
                title, contactName, typeLabel(event.optString("type"))
            )
            if (written != null) {
                Log.d("AutopilotHelper",
                    "Autopilot wrote meeting to calendar '${written.calendarName}' thread=$threadId")
            }
        }
    }

    @JvmStatic
    fun typeLabel(type: String?): String = when (type) {
        "video" -> "Video call"
        "call" -> "Call"
        else -> "Meeting"
    }

    /**
     * Trims before matching, and several scheduling states collapse into NEGOTIATING. Null or an
     * unknown state returns null, so inferStatus falls back to its local rules.
     */
    private fun mapServerState(state: String?): AutopilotStatus? = when (state?.trim()) {
        "closed" -> AutopilotStatus.CLOSED
        "researching" -> AutopilotStatus.RESEARCHING
        "quoting" -> AutopilotStatus.QUOTING
        "awaiting_user", "awaiting_confirmation", "proposed", "confirmed", "link_sent", "busy_declined" -> AutopilotStatus.NEGOTIATING
        "negotiating", "agreed" -> AutopilotStatus.NEGOTIATING
        else -> null
    }
}
