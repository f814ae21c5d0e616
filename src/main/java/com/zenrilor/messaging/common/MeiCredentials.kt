package com.zenrilor.messaging.common

import com.zenrilor.messaging.enums.CAPreference

/**
 * Single source of truth for the stored user credentials: the hashed and encrypted
 * user ids, whether both are present, and whether the hashed id is the anonymous
 * placeholder.
 */
object MeiCredentials {

    /** Hashed user id of the anonymous placeholder. */
    private const val ANONYMOUS_HASH =
        "7CF3302433A3DF6D7979A7285BFDFC6CF4B324AB204C8B30DEE803EF5DAC39B2"

    /**
     * A missing preference reads as an empty string, never null, so callers can compare it without
     * null checks.
     */
    @JvmStatic
    fun hashedUserId(): String = CAPreferences.getString(CAPreference.HASHED_USER_ID) ?: ""

    @JvmStatic
    fun encryptedUserId(): String = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID) ?: ""

    /** True when both credentials exist and are not blank. */
    @JvmStatic
    fun areUsable(): Boolean =
        encryptedUserId().isNotBlank() && hashedUserId().isNotBlank()

    /**
     * The comparison ignores case, so an upper- or lower-case hex hash matches. An empty stored id
     * is never anonymous.
     */
    @JvmStatic
    fun isAnonymous(): Boolean = hashedUserId().equals(ANONYMOUS_HASH, ignoreCase = true)
}
