package com.zenrilor.messaging.blocking

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.BlockedNumberContract
import android.util.Log
import com.zenrilor.messaging.utils.Utils

/**
 * Thin wrapper over [BlockedNumberContract] so Mei can honor + mirror
 * the platform blocked-senders list (SDK 24+).
 *
 * Every call here is:
 *  - SDK-gated (android.provider.BlockedNumberContract is API 24+)
 *  - default-SMS-gated
 *  - try/catched: a failure must never crash the message pipeline.
 */
object SystemBlockedListHelper {
    private var observer: ContentObserver? = null
    // Per-process cache of canCurrentUserBlockNumbers(); cleared with the process.
    private var canBlockCache: Boolean? = null

    /**
     * True when we can read/write the system list. Requires default-SMS role
     * and a supported SDK.
     */
    fun isAvailable(context: Context): Boolean {
        // BlockedNumberContract only exists from API 24, so older devices report unavailable
        // before any provider call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        // Only the user-capability answer is cached; the default-SMS check below runs on every
        // call because the role can change at any time.
        val canBlock = canBlockCache ?: run {
            // A throwing provider is cached as false, so the helper stays off for the rest of the
            // process.
            val v = try { BlockedNumberContract.canCurrentUserBlockNumbers(context) } catch (e: Exception) { false }
            canBlockCache = v
            v
        }
        if (!canBlock) return false
        return Utils.isDefaultSmsApp(context)
    }

    /**
     * Listen for list changes and invoke callback.
     */
    fun registerObserver(context: Context, onChanged: () -> Unit) {
        if (!isAvailable(context)) return
        val appCtx = context.applicationContext
        // Drops any earlier observer first, so repeated registration keeps exactly one live
        // observer.
        unregisterObserver(appCtx)
        val handler = Handler(Looper.getMainLooper())
        val obs = object : ContentObserver(handler) {
            // Runs on the main looper, so onChanged must not block.
            override fun onChange(selfChange: Boolean) { onChanged() }
        }
        try {
            appCtx.contentResolver.registerContentObserver(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                true,
                obs
            )
            // Stored only after registration succeeds, so unregisterObserver never tries to remove
            // an observer that was never added.
            observer = obs
        } catch (e: Exception) {
            Log.w("SystemBlockedList", "registerObserver failed", e)
        }
    }

    fun unregisterObserver(context: Context) {
        val obs = observer ?: return
        try {
            context.applicationContext.contentResolver.unregisterContentObserver(obs)
        } catch (e: Exception) {
            Log.w("SystemBlockedList", "unregisterObserver failed", e)
        }
        // Cleared even when unregistering throws, so a later register starts fresh instead of
        // retrying a failed removal.
        observer = null
    }

    fun isBlockedBySystem(context: Context, number: String?): Boolean {
        // Null or blank numbers, and an unavailable helper, count as not blocked rather than as an
        // error.
        if (number.isNullOrBlank() || !isAvailable(context)) return false
        return try {
            BlockedNumberContract.isBlocked(context, number)
        } catch (e: SecurityException) {
            // The provider rejects callers that are not the default SMS app;
            // the role may have changed since the isAvailable check.
            Log.w("SystemBlockedList", "isBlocked denied — no longer default SMS app?", e)
            false
        } catch (e: Exception) {
            Log.w("SystemBlockedList", "isBlocked failed", e)
            false
        }
    }

    fun blockInSystem(context: Context, number: String?) {
        if (number.isNullOrBlank() || !isAvailable(context)) return
        try {
            // Checks first so the same number is never inserted twice.
            if (BlockedNumberContract.isBlocked(context, number)) return
            val values = ContentValues().apply {
                put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number)
            }
            // Inserts only the original number; the platform derives any normalized form itself.
            context.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)
        } catch (e: Exception) {
            Log.w("SystemBlockedList", "blockInSystem failed", e)
        }
    }

    /**
     * Snapshot the system list as a `size:contenthash` signature. Returns null
     * on any failure.
     *
     * The hash is over the SET of `original_number` strings (order-insensitive),
     * so it catches the case `size` alone misses: unblock N + block M leaves
     * size unchanged and only changes membership.
     */
    fun listSignature(context: Context): String? {
        if (!isAvailable(context)) return null
        val numbers = ArrayList<String>()
        try {
            context.contentResolver.query(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER),
                null, null, null
            )?.use { c ->
                val idx = c.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER)
                // A missing column gives null, the same as a failed read, so callers cannot
                // mistake it for an empty list.
                if (idx < 0) return null
                // Null rows are skipped but still missing from the count, so size counts only
                // non-null numbers.
                while (c.moveToNext()) c.getString(idx)?.let { numbers.add(it) }
            }
        } catch (e: Exception) {
            Log.w("SystemBlockedList", "listSignature failed", e)
            return null
        }
        return try {
            // set-of-strings so ordering differences across reads don't churn the hash
            val size = numbers.size
            // Duplicate numbers collapse in the set but still count toward size; for example two
            // rows of one number give "2:" plus that single string's hash.
            val sum = numbers.toHashSet().hashCode()
            "$size:$sum"
        } catch (e: Exception) { Log.w("SystemBlockedList", "listSignature failed", e); null }
    }

    /**
     * Remove a single number from the system list: deletes every row whose
     * `original_number` matches. Returns true if anything was deleted.
     */
    fun unblockInSystem(context: Context, number: String?): Boolean {
        // Null, blank, or unavailable returns false, the same answer as "nothing was deleted".
        if (number.isNullOrBlank() || !isAvailable(context)) return false

        return try {
            var deleted = 0
            context.contentResolver.query(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ID),
                "${BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER}=?",
                arrayOf(number),
                /* sortOrder */ null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Column 0 is COLUMN_ID, the only column in the projection above.
                    val id = cursor.getLong(0)
                    val uri = Uri.withAppendedPath(
                        BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                        id.toString()
                    )
                    // Deletes row by row by id, so every matching duplicate row is removed and
                    // counted.
                    deleted += context.contentResolver.delete(uri, null, null)
                }
            }
            deleted > 0
        } catch (e: Exception) {
            Log.w("SystemBlockedList", "unblockInSystem failed", e)
            false
        }
    }

    /**
     * Walk the system blocked list and, for every number not locally
     * tombstoned, either funnel-block it if a thread exists for that
     * number, or seed a future block for it.
     */
    fun importInto(
        context: Context,
        threadIdForNumber: (String) -> Long,
        seedFutureBlock: (String) -> Unit,
        isTombstoned: (String) -> Boolean,
        funnelBlock: (threadId: Long, number: String) -> Unit
    ) {
        if (!isAvailable(context)) return
        try {
            context.contentResolver.query(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER),
                null,
                null,
                null
            )?.use { cursor ->
                val idx = cursor.getColumnIndex(
                    BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER
                )
                // A missing column ends the import silently, without calling any of the callbacks.
                if (idx < 0) return
                while (cursor.moveToNext()) {
                    val number = cursor.getString(idx) ?: continue
                    if (number.isBlank()) continue
                    // Tombstoned numbers are skipped, so a number unblocked locally is not brought
                    // back from the system list.
                    if (isTombstoned(number)) continue
                    val threadId = threadIdForNumber(number)
                    // Any threadId of zero or less is treated as "no thread" and gets a future
                    // block instead.
                    if (threadId > 0) {
                        funnelBlock(threadId, number)
                    } else {
                        seedFutureBlock(number)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("SystemBlockedList", "importInto failed", e)
        }
    }
}
