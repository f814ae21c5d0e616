package com.zenrilor.messaging.blocking

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager
import com.zenrilor.R
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.utils.Utils

/**
 * Shared block/unblock write path. Entry points funnel through [block]/[unblock],
 * which write the hidden flag, the "future block" rule, the optional system
 * blocklist mirror, and the auto-source bookkeeping in one place.
 */
object BlockingFunnel {

    enum class Source(val isAutomatic: Boolean) {
        MANUAL_LIST(false),
        MANUAL_CHAT(false),
        MANUAL_CONTACT(false),
        DROP_ON_TAB(false),
        FUTURE_BLOCK(true),
        SYSTEM_IMPORT(true),
        SYSTEM_INCOMING(true),
        HEURISTIC(true)
    }

    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    /** Hide [threadId] and record the rule. */
    @JvmStatic
    fun block(context: Context, threadId: Long, address: String?, source: Source) {
        if (threadId <= 0L) return
        val app = context.applicationContext
        val p = prefs(app)
        BlockedConversationHelper.blockConversation(p, threadId)
        // A future-block hit calls unblockFutureConversation on the address, so the stored rule is
        // spent once it has hidden a thread and does not fire again.
        if (source == Source.FUTURE_BLOCK && !address.isNullOrBlank()) {
            BlockedConversationHelper.unblockFutureConversation(p, address)
        }
        if (source.isAutomatic) {
            // The stored set is copied before mutation, since editing the set returned by
            // getStringSet in place is not reliably persisted. Entries are thread ids as strings,
            // so blocking thread 42 adds "42".
            val auto = HashSet(p.getStringSet("pref_key_auto_blocked_senders", emptySet<String>()).orEmpty())
            auto.add(threadId.toString())
            p.edit().putStringSet("pref_key_auto_blocked_senders", auto).apply()
        }
        // Only manual blocks are mirrored to the system blocklist, and only after the user
        // answered "1" in maybeAskWriteSystem; automatic sources came from the system list or a
        // rule and are never written back.
        if (!source.isAutomatic && !address.isNullOrBlank() && p.getString("pref_key_block_write_system", null) == "1") {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread { SystemBlockedListHelper.blockInSystem(app, address) }.start()
            } else {
                SystemBlockedListHelper.blockInSystem(app, address)
            }
        }
        // Database writes are moved off the main thread; on a worker thread they run inline so the
        // caller sees them finished on return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread { DataSource.blockConversation(app, threadId) }.start()
        } else {
            DataSource.blockConversation(app, threadId)
        }
        // Listeners are notified right after the prefs writes, so the database write started on a
        // new thread may not have finished yet.
        BlockedConversationHelper.FutureBlockedConversationObservable.getInstance().futureBlockedConversationReceived()
    }

    /** Show [threadId] again; clear the rule and any system mirror. */
    @JvmStatic
    fun unblock(context: Context, threadId: Long, address: String?) {
        if (threadId <= 0L) return
        val app = context.applicationContext
        val p = prefs(app)
        BlockedConversationHelper.unblockConversation(p, threadId)
        if (!address.isNullOrBlank()) BlockedConversationHelper.unblockFutureConversation(p, address)
        // The auto-source marker is cleared for every unblock, whatever source blocked the thread.
        val auto = HashSet(p.getStringSet("pref_key_auto_blocked_senders", emptySet<String>()).orEmpty())
        auto.remove(threadId.toString())
        p.edit().putStringSet("pref_key_auto_blocked_senders", auto).apply()
        // Clear the system blocklist entry off the main thread, regardless of the
        // write-consent setting. Only opt out if the delete fails and the number
        // is still system-blocked.
        if (!address.isNullOrBlank()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread {
                    // Fires only when the system delete reports failure and the number is still on
                    // the system list; recording the opt-out then keeps shouldAutoBlockIncoming
                    // from re-hiding the thread on the next message.
                    if (!SystemBlockedListHelper.unblockInSystem(app, address) &&
                        SystemBlockedListHelper.isBlockedBySystem(app, address)) {
                        val optOut = HashSet(p.getStringSet("pref_key_autoblock_optout", emptySet<String>()).orEmpty())
                        optOut.add(address)
                        p.edit().putStringSet("pref_key_autoblock_optout", optOut).apply()
                    }
                }.start()
            } else if (!SystemBlockedListHelper.unblockInSystem(app, address) &&
                SystemBlockedListHelper.isBlockedBySystem(app, address)) {
                val optOut = HashSet(p.getStringSet("pref_key_autoblock_optout", emptySet<String>()).orEmpty())
                optOut.add(address)
                p.edit().putStringSet("pref_key_autoblock_optout", optOut).apply()
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread { DataSource.unblockConversation(app, threadId) }.start()
        } else {
            DataSource.unblockConversation(app, threadId)
        }
        BlockedConversationHelper.FutureBlockedConversationObservable.getInstance().futureBlockedConversationReceived()
    }

    /**
     * Prompt once whether blocks should also be written to the system blocklist,
     * if that list is available. [onDecided] fires after the answer is recorded.
     */
    @JvmStatic
    fun maybeAskWriteSystem(activity: CACompatActivity, onDecided: (() -> Unit)? = null) {
        val p = prefs(activity)
        // Any stored answer, "0" or "1", means the user was already asked; with no system
        // blocklist there is nothing to ask. In both cases the callback still fires, so callers
        // can always continue in onDecided.
        if (p.getString("pref_key_block_write_system", null) != null ||
            !SystemBlockedListHelper.isAvailable(activity)
        ) {
            onDecided?.invoke()
            return
        }
        val dialog = CADialog()
        dialog.setContext(activity)
        dialog.setTitle(R.string.block_system_prompt_title)
        dialog.setMessage(R.string.block_system_prompt_message)
        dialog.setPositiveButton(R.string.yes_upper) {
            p.edit().putString("pref_key_block_write_system", "1").apply()
            onDecided?.invoke()
        }
        dialog.setNegativeButton(R.string.no_upper) {
            p.edit().putString("pref_key_block_write_system", "0").apply()
            onDecided?.invoke()
        }
        dialog.show()
    }

    /** Has the user unblocked this number while it was still system-blocked? */
    @JvmStatic
    fun isSystemOptedOut(context: Context, address: String?): Boolean {
        if (address.isNullOrBlank()) return false
        // This set only grows inside this object; nothing shown removes an address once opted out.
        val optOut = prefs(context).getStringSet("pref_key_autoblock_optout", emptySet<String>())
        return optOut != null && optOut.contains(address)
    }

    /**
     * Decide whether an incoming message from [address] should be auto-hidden, and under
     * what source. Returns null if it should show. Strongest signals first.
     */
    @JvmStatic
    fun shouldAutoBlockIncoming(context: Context, address: String?): Source? {
        if (address.isNullOrBlank()) return null
        val p = prefs(context)
        // A future-block rule wins over the system list and needs no feature switch.
        if (BlockedConversationHelper.isFutureBlocked(p, address)) return Source.FUTURE_BLOCK
        // System-list hiding needs the feature switch on and no prior opt-out for this address.
        if (p.getBoolean("pref_key_blocked_enabled", false) &&
            !isSystemOptedOut(context, address) &&
            SystemBlockedListHelper.isBlockedBySystem(context, address)) {
            return Source.SYSTEM_INCOMING
        }
        return null
    }

    /**
     * Background import of the system blocklist. Re-imports only when the list
     * signature changed, is unknown, or [force] is set.
     */
    @JvmStatic
    fun runSystemImportIfNeeded(context: Context, nowMs: Long, force: Boolean = false) {
        val app = context.applicationContext
        val p = prefs(app)
        if (!p.getBoolean("pref_key_blocked_enabled", false)) return
        Thread {
            if (!SystemBlockedListHelper.isAvailable(app)) return@Thread
            val sig = SystemBlockedListHelper.listSignature(app)
            val prevSig = p.getString("pref_key_system_block_import_sig", null)
            // With a null signature the list state is unknown, so the import always runs and no
            // signature is saved.
            if (!force && sig != null && sig == prevSig) return@Thread
            SystemBlockedListHelper.importInto(
                app,
                { raw -> try { Utils.getOrCreateThreadId(app, raw) } catch (e: Exception) { -1L } },
                { raw -> BlockedConversationHelper.blockFutureConversation(p, raw) },
                { raw -> isSystemOptedOut(app, raw) },
                { tid, raw -> block(app, tid, raw, Source.SYSTEM_IMPORT) }
            )
            // The signature is stored only after importInto returns, so an import cut short by an
            // exception is retried next time.
            if (sig != null) p.edit().putString("pref_key_system_block_import_sig", sig).apply()
        }.start()
    }
}
