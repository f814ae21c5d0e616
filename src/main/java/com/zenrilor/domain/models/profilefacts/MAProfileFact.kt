package com.zenrilor.domain.models.profilefacts

/**
 * One learnt or user-written fact; inactive facts are kept but not used.
 */
data class MAProfileFact(
    val id: String,
    val text: String,
    val source: String,
    val active: Boolean,
)
