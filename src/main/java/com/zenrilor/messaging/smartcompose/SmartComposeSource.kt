package com.zenrilor.messaging.smartcompose

/**
 * Stored in the cache by name, so renaming a constant makes older entries load as REACTIVE.
 */
enum class SmartComposeSource {
    /** Pre-generated draft delivered via [SmartComposeHelper.onPreGeneratedDraft]. */
    PRE_GEN,
    /** Suggestion generated in response to an incoming message. */
    REACTIVE
}
