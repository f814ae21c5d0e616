/*
 * Keeps a per-contact history of Mei commands in a StateFlow loaded from the DAO, and runs every
 * command on the IO dispatcher. send stores a user entry and a pending Mei entry under one request
 * id. execute then builds a request from recent turns and the context providers, calls the use
 * case, and rewrites that same pending entry in place with status, family, text and a JSON
 * payload. retry, cancelReminder and the two calendar confirm methods later rewrite an existing
 * entry. Call bind first, because refreshHistory does nothing until a contact hash is set.
 */
package com.zenrilor.messaging.ui.mei

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.domain.models.meicommand.MAMeiCommandFamily
import com.zenrilor.domain.models.meicommand.MAMeiCommandRequest
import com.zenrilor.domain.models.meicommand.MAMeiCommandResult
import com.zenrilor.domain.models.meicommand.MAMeiPanelTurn
import com.zenrilor.domain.models.smartcompose.MASmartComposeMessage
import com.zenrilor.domain.usecases.meicommand.SendMeiCommandUseCase
import com.zenrilor.messaging.autopilot.AutopilotCalendar
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.ui.mei.history.MeiCommandDao
import com.zenrilor.messaging.ui.mei.history.MeiCommandEntry
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderScheduler
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lịch sử lệnh Mei theo từng liên hệ và luồng thực thi lệnh của panel: Activity chỉ bind/send
 * rồi quan sát [history] và [effects].
 */
class MeiPanelViewModel(
    private val sendMeiCommand: SendMeiCommandUseCase,
    private val dao: MeiCommandDao,
    private val reminderScheduler: MeiReminderScheduler,
    private val appContext: Context,
) : ViewModel() {

    /** Hiệu ứng 1 lần mà Activity cần xử lý (xin exact-alarm, xin quyền lịch, làm mới Autopilot). */
    sealed class Effect {
        /**
         * Emitted only after a reminder was scheduled successfully and the scheduler reported that
         * at least one permission is needed; reminderId lets the Activity come back later, for
         * example through addReminderToCalendar.
         */
        data class ReminderScheduled(
            val reminderId: Long,
            val neededExactAlarm: Boolean,
            val neededCalendarPermission: Boolean,
        ) : Effect()
        /** Cấu hình Autopilot vừa đổi qua lệnh Direct. */
        object AutopilotConfigChanged : Effect()
    }

    /**
     * Ngữ cảnh mỗi lần gửi: hash người dùng/liên hệ, tên liên hệ, giờ địa phương, số thread.
     * Tin nhắn và lịch lấy qua provider, được gọi lúc thực thi lệnh.
     */
    data class RequestContext(
        val userHash: String,
        val contactHash: String,
        val contactName: String?,
        val userLocalTime: String?,
        val threadId: Long,
        val messagesProvider: () -> List<MASmartComposeMessage>,
        val calendarProvider: (userText: String) -> String?,
    )

    /**
     * Replaced as a whole list on every refreshHistory, and it always reflects the contact passed
     * to bind, not the contactHash carried in a RequestContext.
     */
    private val _history = MutableStateFlow<List<MeiCommandEntry>>(emptyList())
    val history: StateFlow<List<MeiCommandEntry>> = _history

    /**
     * There is no replay, so an effect emitted while nothing collects is dropped. The four extra
     * slots only let emit return without waiting on a slow collector until four effects are
     * queued.
     */
    private val _effects = MutableSharedFlow<Effect>(extraBufferCapacity = 4)
    val effects: SharedFlow<Effect> = _effects

    /**
     * Null until the first bind; until then refreshHistory returns without touching history.
     */
    private var contactHash: String? = null

    /**
     * Binding the same hash again returns at once, without reloading. A new hash first fails
     * pending cards older than PENDING_STALE_MS, then loads. For example, at now=1,000,000 the
     * cutoff is 880,000.
     */
    fun bind(contactHash: String) {
        if (this.contactHash == contactHash) return
        this.contactHash = contactHash
        viewModelScope.launch(Dispatchers.IO) {
            // Đánh dấu lỗi các thẻ pending quá cũ trước khi hiện lịch sử — "Đang đọc…" mồ côi không có đường thoát khác.
            dao.failStalePending(System.currentTimeMillis() - PENDING_STALE_MS)
            refreshHistory()
        }
    }

    /**
     * Reads the DAO synchronously, so every caller runs it inside an IO coroutine.
     */
    private fun refreshHistory() {
        val hash = contactHash ?: return
        _history.value = dao.entriesFor(hash)
    }

    /**
     * Gửi lệnh: ghi tin user + 1 thẻ pending, thực thi, rồi GHI KẾT QUẢ VÀO CHÍNH THẺ PENDING
     * đó (UPDATE tại chỗ). [familyHint] là gợi ý loại lệnh, có thể null.
     */
    fun send(text: String, context: RequestContext, familyHint: MAMeiCommandFamily? = null) {
        // Đếm lệnh gửi tới Mei theo gợi ý loại lệnh.
        AiAnalytics.log(appContext, "mei_mention_sent", Bundle().apply {
            // Logs the family's wire code, or "none" when no hint was given.
            putString("command_hint", familyHint?.wire ?: "none")
        })
        // The one id that links the user entry, the pending entry and the server call
        // (clientRequestId). retry finds the original text through it, and execute uses it to keep
        // this request out of the prior turns.
        val requestId = UUID.randomUUID().toString()
        viewModelScope.launch(Dispatchers.IO) {
            // The pending entry gets now + 1, so any ordering by createdAt places the Mei card
            // just after its user message, even though both are written in the same millisecond.
            val now = System.currentTimeMillis()
            dao.insert(
                MeiCommandEntry(
                    contactHash = context.contactHash,
                    role = "user",
                    family = familyHint?.wire,
                    text = text,
                    payloadJson = null,
                    status = "ok",
                    requestId = requestId,
                    createdAt = now,
                )
            )
            // insert returns the row id of the pending card. execute later resolves exactly this
            // row.
            val pendingId = dao.insert(
                MeiCommandEntry(
                    contactHash = context.contactHash,
                    role = "mei",
                    family = null,
                    text = "",
                    payloadJson = null,
                    status = "pending",
                    requestId = requestId,
                    createdAt = now + 1,
                )
            )
            // Refreshes before the network call so the UI shows the pending card while execute is
            // still running.
            refreshHistory()
            // Runs in the same coroutine, after both inserts have completed.
            execute(pendingId, requestId, text, context, familyHint)
        }
    }

    /** Chạy lại lệnh đã thất bại trên chính thẻ đó (resolve lại về pending rồi thực thi lại). */
    fun retry(entryId: Long, context: RequestContext) {
        // If the card or its original user entry is gone, the retry does nothing and the card
        // stays as it was.
        viewModelScope.launch(Dispatchers.IO) {
            val failed = dao.byId(entryId) ?: return@launch
            // The user text and family are recovered from the sibling entry that shares the failed
            // card's requestId. If no entry with role "user" exists, nothing happens.
            val original = dao.byRequestId(failed.contactHash, failed.requestId)
                .firstOrNull { it.role == "user" } ?: return@launch
            // Resets the same row to pending with empty text and no family or payload, so the old
            // error or result disappears before the new attempt.
            dao.resolve(failed.id, "pending", null, "", null)
            refreshHistory()
            execute(
                pendingId = failed.id,
                requestId = failed.requestId,
                text = original.text,
                context = context,
                familyHint = MAMeiCommandFamily.fromWire(original.family),
                isRetry = true,
            )
        }
    }

    /** Hủy nhắc nhở từ chính thẻ kết quả: hủy alarm + đổi payload status, không mất thẻ. */
    fun cancelReminder(entryId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val entry = dao.byId(entryId) ?: return@launch
            // A missing or unparseable payload ends the call silently, and the card is left
            // unchanged.
            val payload = entry.payloadJson?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return@launch
            // A missing reminderId reads as -1, and then only the alarm cancel is skipped. The
            // payload is still marked canceled below.
            val reminderId = payload.optLong("reminderId", -1L)
            if (reminderId > 0) reminderScheduler.cancel(reminderId)
            // Keeps family "reminder" and the card text. JSONObject.put changes the parsed payload
            // and returns it, so every other field survives.
            dao.resolve(
                entryId,
                "ok",
                "reminder",
                entry.text,
                payload.put("status", "canceled").toString(),
            )
            refreshHistory()
        }
    }

    /** Thêm một reminder đã lên lịch vào lịch máy. */
    fun addReminderToCalendar(reminderId: Long) {
        // Non-positive ids are ignored, since -1 is the value payloads use for "no reminder".
        if (reminderId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            reminderScheduler.addCalendarEvent(reminderId)
        }
    }

    /**
     * "Thêm vào lịch" từ một thẻ CalendarCreate vừa đề xuất: gọi writeEvent, đổi payload
     * status proposed → added/failed kèm eventId. Chỉ chạy khi thẻ còn ở trạng thái proposed.
     */
    fun confirmCalendarCreate(entryId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val entry = dao.byId(entryId) ?: return@launch
            val payload = entry.payloadJson?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return@launch
            // Guards against a double confirm. After the first write the status is "added" or
            // "failed", so a second tap returns here.
            if (payload.optString("status") != "proposed") return@launch
            val start = payload.optString("startIso", "")
            // A missing (0) or out-of-range duration falls back to 30 minutes. For example, 600
            // becomes 30 and 45 stays 45.
            val duration = payload.optInt("durationMin", 0).takeIf { it in 5..480 } ?: 30
            // A blank type is passed to writeEvent as null.
            val type = payload.optString("type", "").ifBlank { null }
            // A null result counts as failure. The payload then gets status "failed" and eventId
            // -1.
            val result = AutopilotCalendar.writeEvent(
                appContext, start, duration, entry.text, null, type,
            )
            dao.resolve(
                entryId,
                "ok",
                "calendar",
                entry.text,
                payload.put("status", if (result != null) "added" else "failed")
                    .put("eventId", result?.eventId ?: -1L)
                    .toString(),
            )
            refreshHistory()
        }
    }

    /**
     * Tìm lịch khớp mô tả của một CalendarManage (query cửa sổ hợp lý quanh mốc, lọc theo
     * gợi ý tên nếu có kết quả khớp).
     */
    private fun resolveCalendarTargets(r: MAMeiCommandResult.CalendarManage): List<AutopilotCalendar.AgendaEvent> {
        // Three windows are possible. With no time given, the next 14 days. With a day, whenMillis
        // to whenMillis plus 24 hours. With an exact time, 90 minutes either side. For example, a
        // 15:00 time searches 13:30 to 16:30.
        val now = System.currentTimeMillis()
        val (windowStart, windowEnd) = when {
            r.whenMillis <= 0L -> now to now + 14 * 86_400_000L // không có mốc → mọi thứ sắp tới
            r.whenIsDay -> r.whenMillis to r.whenMillis + 86_400_000L
            else -> r.whenMillis - 90 * 60_000L to r.whenMillis + 90 * 60_000L
        }
        // The start never goes earlier than one hour before now. For example, a day window
        // starting at midnight, queried at 10:00, starts at 09:00.
        var matches = AutopilotCalendar.queryAgendaEvents(
            appContext, windowStart.coerceAtLeast(now - 3_600_000), windowEnd,
        )
        // The title hint is a case-insensitive substring filter. If it matches nothing, every
        // event in the window is kept.
        if (r.titleHint.isNotBlank()) {
            val hint = r.titleHint.lowercase(Locale.ROOT)
            val filtered = matches.filter { it.title.lowercase(Locale.ROOT).contains(hint) }
            if (filtered.isNotEmpty()) matches = filtered
        }
        // Mốc giờ cụ thể (không phải mốc-ngày) mà ra nhiều lịch → lấy lịch GẦN mốc nhất.
        if (!r.whenIsDay && r.whenMillis > 0 && matches.size > 1) {
            // For example, with a 15:00 time, events at 14:00 and 15:20 are 60 and 20 minutes
            // away, so only the 15:20 event is returned and the card goes to confirm instead of
            // ambiguous.
            return matches.sortedBy { abs(it.start - r.whenMillis) }.take(1)
        }
        return matches
    }

    /** "Xác nhận" của thẻ CalendarManage sau preview → SỬA/HỦY đúng eventId rồi chốt payload. */
    fun confirmCalendarManage(entryId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val entry = dao.byId(entryId) ?: return@launch
            val payload = entry.payloadJson?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return@launch
            // Only cards in status "confirm" act. Ambiguous and none cards, and cards already
            // finished, return here.
            if (payload.optString("status") != "confirm") return@launch
            val action = payload.optString("action")
            val eventId = payload.optLong("eventId", -1L)
            // Any action other than cancel or move is treated as a failure.
            val ok = when (action) {
                "cancel" -> AutopilotCalendar.deleteEvent(appContext, eventId)
                "move" -> AutopilotCalendar.updateEventTime(
                    appContext, eventId, payload.optString("newStartIso", ""), payload.optInt("durationMin", 30),
                )
                else -> false
            }
            // The final status is canceled or moved on success and failed otherwise. The rest of
            // the payload, including eventId, is kept.
            dao.resolve(
                entryId, "ok", "calendar", entry.text,
                payload.put("status", if (ok) (if (action == "cancel") "canceled" else "moved") else "failed")
                    .toString(),
            )
            refreshHistory()
        }
    }

    /**
     * Resolves the pending row pendingId according to the use-case result, then prunes and
     * refreshes. A failure in the DAO or a provider while the context is built gives empty
     * context, not an aborted command.
     */
    private suspend fun execute(
        pendingId: Long,
        requestId: String,
        text: String,
        context: RequestContext,
        familyHint: MAMeiCommandFamily?,
        isRetry: Boolean = false,
    ) {
        // Mọi nhánh (kể cả exception bất thường) đi qua finally — thẻ pending không bao
        // giờ kẹt "Đang đọc…" vĩnh viễn.
        try {
        // Takes the last six entries with status ok and non-blank text from other requests. Every
        // role other than "user" becomes "mei". A DAO failure here gives an empty list.
        val priorTurns = runCatching {
            dao.entriesFor(context.contactHash)
                .filter {
                    it.requestId != requestId &&
                        it.status == "ok" &&
                        it.text.isNotBlank()
                }
                .takeLast(6)
                .map { e ->
                    MAMeiPanelTurn(
                        role = if (e.role == "user") "user" else "mei",
                        content = e.text,
                    )
                }
        }.getOrDefault(emptyList())
        // Mỗi provider bọc riêng để một provider hỏng không giết cả lệnh.
        val liveMsgs = runCatching { context.messagesProvider() }.getOrDefault(emptyList())
        // The calendar provider receives the user's text and may return null. An exception also
        // becomes null.
        val calBrief = runCatching { context.calendarProvider(text) }.getOrNull()
        val request = MAMeiCommandRequest(
            text = text,
            messages = liveMsgs,
            userHash = context.userHash,
            contactHash = context.contactHash,
            contactName = context.contactName,
            userLocalTime = context.userLocalTime,
            commandHint = familyHint,
            panelContext = priorTurns,
            calendar = calBrief,
            clientRequestId = requestId,
        )
        // The result is the sealed MAMeiCommandResult. Each case below writes exactly one resolve
        // on pendingId.
        val result = sendMeiCommand(request)

        // Đếm KẾT CUỘC theo nhánh thật.
        AiAnalytics.log(appContext, "mei_mention_result", Bundle().apply {
            // Stored as 1 or 0, not as a boolean.
            putLong("is_retry", if (isRetry) 1L else 0L)
            putString("result_type", when (result) {
                is MAMeiCommandResult.Draft -> "draft"
                is MAMeiCommandResult.Think -> "think"
                is MAMeiCommandResult.Teach -> "teach"
                is MAMeiCommandResult.Direct -> "direct"
                is MAMeiCommandResult.Reminder -> "reminder"
                is MAMeiCommandResult.CalendarCreate -> "calendar_create"
                is MAMeiCommandResult.CalendarManage -> "calendar_manage"
                is MAMeiCommandResult.Unsupported -> "unsupported"
                is MAMeiCommandResult.Failure ->
                    if (result.kind == MAMeiCommandResult.Failure.FailureKind.RATE_LIMITED) "rate_limited"
                    else "error"
            })
        })

        // Failures and past times end as error statuses, while successful results become ok with
        // the family the UI renders from.
        when (result) {
            is MAMeiCommandResult.Draft ->
                dao.resolve(pendingId, "ok", "draft", result.draft, null)
            is MAMeiCommandResult.Think ->
                dao.resolve(pendingId, "ok", "think", result.answer, null)
            is MAMeiCommandResult.Teach -> {
                dao.resolve(
                    pendingId, "ok", "teach",
                    result.factText,
                    JSONObject()
                        .put("factId", result.factId)
                        .put("global", result.globalScope)
                        .toString(),
                )
            }
            is MAMeiCommandResult.Direct -> {
                // Payload for the Direct card. The text is empty, so the UI has to draw this card
                // from these fields.
                val payload = JSONObject().apply {
                    put("applied", JSONObject(result.applied))
                    put("enabled_now", result.enabledNow)
                    put("caps_now", result.capsNow)
                    put("rearmed", result.rearmed)
                    put("new_run", result.newRun)
                    put("ignored_count", result.ignored.size)
                    context.contactName?.let { put("contact_name", it) }
                }
                dao.resolve(pendingId, "ok", "direct", "", payload.toString())
                // The effect is emitted only when at least one setting was applied. When every
                // change was ignored, the Autopilot refresh is skipped.
                if (result.applied.isNotEmpty()) {
                    _effects.emit(Effect.AutopilotConfigChanged)
                }
            }
            is MAMeiCommandResult.Reminder -> {
                // A reminder time at or before now fails the card without contacting the
                // scheduler.
                if (result.remindAtMillis <= System.currentTimeMillis()) {
                    dao.resolve(pendingId, "error", null, "", null)
                } else {
                    val outcome = reminderScheduler.schedule(
                        contactHash = context.contactHash,
                        threadId = context.threadId,
                        contactName = context.contactName,
                        text = result.text,
                        remindAtMillis = result.remindAtMillis,
                        remindAtIso = result.remindAtIso,
                        hasTime = result.hasTime,
                    )
                    // A failed schedule leaves only an error card. On success, the payload status
                    // "scheduled" is what cancelReminder later turns into "canceled".
                    if (!outcome.ok) dao.resolve(pendingId, "error", null, "", null) else dao.resolve(
                        pendingId, "ok", "reminder", result.text,
                        JSONObject()
                            .put("reminderId", outcome.reminderId)
                            .put("remindAtMillis", result.remindAtMillis)
                            .put("hasTime", result.hasTime)
                            .put("calendarAdded", outcome.calendarAdded)
                            .put("status", "scheduled")
                            .toString(),
                    )
                    // Permission effects are sent only for a successful schedule. A failed one
                    // never asks for permissions.
                    if (outcome.ok && (outcome.neededExactPermission || outcome.neededCalendarPermission)) {
                        _effects.emit(
                            Effect.ReminderScheduled(
                                reminderId = outcome.reminderId,
                                neededExactAlarm = outcome.neededExactPermission,
                                neededCalendarPermission = outcome.neededCalendarPermission,
                            )
                        )
                    }
                }
            }
            is MAMeiCommandResult.CalendarCreate -> {
                // A start at or before now is rejected, so a proposal can never be made for a time
                // that has already passed.
                if (result.startMillis <= System.currentTimeMillis()) {
                    dao.resolve(pendingId, "error", null, "", null)
                } else {
                    // Chỉ ĐỀ XUẤT — writeEvent chạy khi người dùng xác nhận (confirmCalendarCreate).
                    dao.resolve(
                        pendingId, "ok", "calendar",
                        result.title.ifBlank { text },
                        JSONObject()
                            .put("action", "create")
                            .put("startMillis", result.startMillis)
                            .put("startIso", result.startIso)
                            .put("durationMin", result.durationMin)
                            .put("type", result.type)
                            .put("status", "proposed")
                            .put("eventId", -1L) // proposed: chưa ghi sự kiện nào
                            .toString(),
                    )
                }
            }
            is MAMeiCommandResult.CalendarManage -> {
                // Target lookup happens now, and the matches are stored in the payload.
                // confirmCalendarManage acts on the saved eventId and does not search again.
                val targets = resolveCalendarTargets(result)
                when {
                    // No match: hasWhen records whether the command carried a time at all, so the
                    // card can tell "nothing then" apart from "nothing upcoming".
                    targets.isEmpty() ->
                        dao.resolve(
                            pendingId, "ok", "calendar",
                            "",
                            JSONObject().put("action", result.action).put("status", "none")
                                .put("whenMillis", result.whenMillis)
                                .put("hasWhen", result.whenMillis > 0L)
                                .toString(),
                        )
                    // Exactly one match becomes a confirm card that holds its eventId.
                    targets.size == 1 -> {
                        val target = targets.first()
                        // The duration is clamped to 5..480 minutes. For example, a 3-minute event
                        // stores 5 and a 10-hour event (600) stores 480.
                        val payload = JSONObject()
                            .put("action", result.action)
                            .put("status", "confirm")
                            .put("eventId", target.eventId)
                            .put("startMillis", target.start)
                            .put("durationMin", ((target.end - target.start) / 60_000L).toInt().coerceIn(5, 480))
                        // Only move cards carry the new start, and confirmCalendarManage passes
                        // newStartIso to updateEventTime.
                        if (result.action == "move") {
                            payload.put("newStartMillis", result.newStartMillis)
                                .put("newStartIso", result.newStartIso)
                        }
                        dao.resolve(
                            pendingId, "ok", "calendar",
                            target.title, payload.toString(),
                        )
                    }
                    else -> {
                        // At most six matches are listed. No eventId is stored, so an ambiguous
                        // card cannot be confirmed.
                        val matches = JSONArray()
                        targets.take(6).forEach {
                            matches.put(JSONObject().put("title", it.title).put("startMillis", it.start))
                        }
                        dao.resolve(
                            pendingId, "ok", "calendar",
                            "",
                            JSONObject().put("action", result.action).put("status", "ambiguous")
                                .put("matches", matches).toString(),
                        )
                    }
                }
            }
            is MAMeiCommandResult.Unsupported ->
                dao.resolve(pendingId, "ok", "unsupported", "", null)
            is MAMeiCommandResult.Failure ->
                dao.resolve(
                    pendingId,
                    if (result.kind == MAMeiCommandResult.Failure.FailureKind.RATE_LIMITED)
                        "error_rate_limited"
                    else "error",
                    null, "", null,
                )
        }
        // Asks the DAO to prune this contact's history with a limit of 100. An exception thrown
        // earlier skips this step, and skips the refresh too.
        dao.prune(context.contactHash, 100)
        refreshHistory()
        } finally {
            // Every result branch resolves the card, so it can still be pending here only if an
            // exception left the try early.
            if (dao.byId(pendingId)?.status == "pending") {
                // Thẻ vẫn còn pending: chuyển sang lỗi để UI hết "Đang đọc…".
                dao.resolve(pendingId, "error", null, "", null)
                refreshHistory()
            }
        }
    }

    private companion object {
        /**
         * A pending card older than this when bind runs is resolved as failed.
         */
        const val PENDING_STALE_MS = 120_000L // 2 phút
    }
}
